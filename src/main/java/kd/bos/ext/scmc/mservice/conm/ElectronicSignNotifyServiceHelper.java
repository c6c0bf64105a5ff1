/*
 * Forwards an argument map to the notify method of the remote ElectronicSignNotifyService in
 * scmc/conm, returning nothing and keeping no state.
 */
package kd.bos.ext.scmc.mservice.conm;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * 电子签章通知服务帮助类
 */
@SdkService(name="电子签章通知服务帮助类")
public class ElectronicSignNotifyServiceHelper 
{
	public void notify(Map<String, Object> argMap)
	{
		DispatchServiceHelper.invokeBizService("scmc", "conm", "ElectronicSignNotifyService", "notify", new Object[]
			{
					argMap
			});
	}

}

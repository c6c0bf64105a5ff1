// Host stand-in: the form operation of type unsubmit; the server does the work (DefaultEntityOperate).
package kd.bos.entity.operate;

public class UnSubmit extends DefaultEntityOperate {
}

// Host stand-in: the form operation of type unaudit; the server does the work (DefaultEntityOperate).
package kd.bos.entity.operate;

public class UnAudit extends DefaultEntityOperate {
}

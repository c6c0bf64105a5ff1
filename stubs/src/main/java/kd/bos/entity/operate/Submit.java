// Host stand-in: the form operation of type submit; the server does the work (DefaultEntityOperate).
package kd.bos.entity.operate;

public class Submit extends DefaultEntityOperate {
}

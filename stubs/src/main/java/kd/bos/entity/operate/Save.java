// Host stand-in: the form operation of type save; the server does the work (DefaultEntityOperate).
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}

// Host stand-in: the form operation of type audit; the server does the work (DefaultEntityOperate).
package kd.bos.entity.operate;

public class Audit extends DefaultEntityOperate {
}

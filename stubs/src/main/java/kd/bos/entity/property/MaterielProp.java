// Host stand-in: a reference to a material (or a material's strategy record).
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
    public MaterielProp(String name, String refEntity) {
        super(name, refEntity);
    }

    @Override
    public String getFieldType() {
        return "material";
    }
}

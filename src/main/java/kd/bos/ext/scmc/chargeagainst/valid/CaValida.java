/*
 * One charge-against check run over a list of bills; it signals failure by throwing.
 */
package kd.bos.ext.scmc.chargeagainst.valid;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One charge-against check. A bill that fails it is rejected with a KDBizException, which stops
 * the checks after it.
 */
public interface CaValida {

    void validate(List<DynamicObject> dataEntity);
}

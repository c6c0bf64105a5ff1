/*
 * Runs a fixed chain of charge-against validators over one bill. The constructor builds a shared
 * field cache and registers four validators in order: page message, fee-share record, bill
 * message, then downstream bill checks. The downstream validator receives the same bill-message
 * validator instance. billValidate wraps the bill in a single-element list and passes it to each
 * validator in that order, so a validator that throws stops the ones after it.
 */
package kd.bos.ext.scmc.chargeagainst.valid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.ext.scmc.chargeagainst.valid.impl.BillMessageValid;
import kd.bos.ext.scmc.chargeagainst.valid.impl.DownBillValid;
import kd.bos.ext.scmc.chargeagainst.valid.impl.FeeShareRecordValidator;
import kd.bos.ext.scmc.chargeagainst.valid.impl.PageMessageValid;

public class ChargeAgainstValid {

    /**
     * The initial capacity is only a hint; insertion order is the validation order.
     */
    private List<CaValida> validas = new ArrayList<>(12);
    private OperateOption option;
    private CaModelFieldCaChe modelField;

    public ChargeAgainstValid(OperateOption option) {
        this.option = option;
        this.modelField = new CaModelFieldCaChe();
        init();
    }

    private void init(){
        BillMessageValid billMessageValid = BillMessageValid.build(modelField);

        validas.add(PageMessageValid.build(option, modelField));
        validas.add(new FeeShareRecordValidator());
        validas.add(billMessageValid);
        validas.add(DownBillValid.build(option,modelField,billMessageValid));


    }

    public void billValidate(DynamicObject dataEntity){
        for(CaValida valida : validas){
            valida.validate(Collections.singletonList(dataEntity));
        }
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public List<CaValida> getValidas() {
        return validas;
    }
}

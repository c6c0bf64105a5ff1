// Host stand-in: a biz-rule action attached to an operation; it gets the same events as an op plug-in.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
}

// Host stand-in: one kind of scenario step; Host finds the class standin.<Kind>Step for a step
// whose first key is <kind> ("call" -> CallStep).
package standin;

import com.alibaba.fastjson.JSONObject;

public interface Step {
    /** Runs the step and puts what came back into the output object. */
    void run(JSONObject step, JSONObject out) throws Exception;
}

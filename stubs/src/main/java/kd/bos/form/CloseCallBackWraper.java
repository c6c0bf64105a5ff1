// Host stand-in: a close callback with the page it belongs to and the data returned to it, as sent
// to the form service of another request.
package kd.bos.form;

public class CloseCallBackWraper {
    private final String pageId;
    private final CloseCallBack closeCallBack;
    private Object returnData;
    private final boolean closeByUser;

    public CloseCallBackWraper(String pageId, CloseCallBack closeCallBack, Object returnData, boolean closeByUser) {
        this.pageId = pageId;
        this.closeCallBack = closeCallBack;
        this.returnData = returnData;
        this.closeByUser = closeByUser;
    }

    public String getPageId() {
        return pageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    public boolean isCloseByUser() {
        return closeByUser;
    }
}

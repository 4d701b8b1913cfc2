// Stand-in for the Renren SDK's response base (com.renren.mobile.rmsdk.core.base.ResponseBase).
package com.renren.mobile.rmsdk.core.base;

public abstract class ResponseBase {
}

// Stand-in for the Renren SDK's request base (com.renren.mobile.rmsdk.core.base.RequestBase),
// typed by its response.
package com.renren.mobile.rmsdk.core.base;

public abstract class RequestBase<T extends ResponseBase> {
}

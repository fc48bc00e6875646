// Stand-in for OkGo 2 (com.lzy.okgo), replacing the library's request.GetRequest.
package com.lzy.okgo.request;

import com.lzy.okgo.callback.StringCallback;

import okhttp3.RequestBody;

/**
 * A GET request.
 */
public class GetRequest extends BaseRequest<GetRequest> {

	public GetRequest(String url) {
		super(url);
	}

	@Override
	protected RequestBody generateRequestBody(StringCallback callback) {
		return null;
	}

	@Override
	protected String method() {
		return "GET";
	}
}

package com.ixneren.microbookroom;

import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析服务器返回的 XML 的基类：子类在解析中填入返回码和解析出的信息。
 */
public abstract class SaxHandler extends DefaultHandler
{
	/** 服务器返回码（&lt;value&gt; 元素） */
	protected int returnCode;

	/** 解析得到的信息 */
	public abstract Object getInfos();
}

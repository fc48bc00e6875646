/*
 * Finds the library entry nearest the device and stores its id in shared preferences under
 * njminlib. startLocate keeps the context, writes "-1" under that key and starts a single
 * high-accuracy AMap fix with this object as the listener. onLocationChanged then parses the
 * bundled jslocation.xml into two index-aligned lists of ids and straight-line distances. It saves
 * either the closest id or a fixed default name. startLocate must run first, since the callback
 * uses the context it sets.
 */
package com.ixneren.microbookroom.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LocationOwnUtils implements AMapLocationListener {
	/**
	 * Library ids read from the asset, index-aligned with m_LibDistance; each parse appends to it.
	 */
	ArrayList<String> m_LibNames = new ArrayList<>(35);
	/**
	 * Distance in metres from the current fix to each library, at the same index as its id in
	 * m_LibNames.
	 */
	ArrayList<Float> m_LibDistance = new ArrayList<>(35);
	Context mContext;

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// The asset lists must be filled first, because saveNearestLibName reads the distances they
		// produce.
		filterLibFromAssets(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));
		saveNearestLibName();

	}

	// Saves the nearest library if it is within 2000 m, otherwise the default one
	private void saveNearestLibName() {
		// Throws NoSuchElementException if the asset produced no entries. Example: distances
		// [3500, 1200, 800] give 800, which passes the 2000 m check, so the id at index 2 is
		// saved; a minimum of 2500 saves the default name instead.
		Float minDis = Collections.min(m_LibDistance);
		if(minDis<=2000)
		{
			int i;
			for(i=0;i<m_LibDistance.size();i++)
			{
				// Collections.min returns one of the list's own Float objects, so this reference
				// comparison matches it and i stops at its index; with equal distances the first
				// one is taken.
				if(minDis==m_LibDistance.get(i)) {
					break;
				}
			}
			SharedPreferenceUtil sharedPreferenceUtil = new SharedPreferenceUtil(mContext);
			sharedPreferenceUtil.saveData("njminlib", m_LibNames.get(i));
		}else{
			SharedPreferenceUtil sharedPreferenceUtil = new SharedPreferenceUtil(mContext);
			sharedPreferenceUtil.saveData("njminlib","江苏数图");
		}

	}

	private void filterLibFromAssets(LatLng curLatLong) {
		try (InputStream is = mContext.getAssets().open("jslocation.xml")) {
			DocumentBuilderFactory dBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dBuilderFactory.newDocumentBuilder();
			Document document = dBuilder.parse(is);
			Element element = document.getDocumentElement();
			NodeList nodelist = element.getElementsByTagName("lib");
			for (int i = 0; i < nodelist.getLength(); i++) {
				Element lib = (Element) nodelist.item(i);
				// Each lib element needs lat and lng children and an id attribute; only the first
				// lat and lng under it are read.
				String sLat = lib.getElementsByTagName("lat").item(0).getTextContent();
				String sLong = lib.getElementsByTagName("lng").item(0).getTextContent();
				float fDistance = AMapUtils.calculateLineDistance(curLatLong, new LatLng(Double.parseDouble(sLat), Double.parseDouble(sLong)));
				m_LibNames.add(lib.getAttribute("id"));
				m_LibDistance.add(fDistance);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		}


	}

	public void startLocate(Context context) {
		this.mContext = context;
		SharedPreferenceUtil sharedPreferenceUtil = new SharedPreferenceUtil(context);
		// Until the location callback saves a result, njminlib holds "-1".
		sharedPreferenceUtil.saveData("njminlib","-1");
		AMapLocationClient mLocClient = new AMapLocationClient(context);
		//声明LocationClientOption对象
		AMapLocationClientOption mLocOption;
		//初始化LocationClientOption，并且做了默认配置
		mLocOption = new AMapLocationClientOption();

		mLocOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		//设置仅定位一次
		mLocOption.setOnceLocation(true);
		//设置打开定位详细地址信息
		mLocOption.setNeedAddress(true);
		//给定位客户端对象设置定位参数
		mLocClient.setLocationOption(mLocOption);
		//设置定位监听
		mLocClient.setLocationListener(this);
		//启动定位
		mLocClient.startLocation();
	}
}

/*
 * Holds the build's distribution channel as a static Version; each constant carries an app store
 * tag, an optional extra value and an ad network type. Static constants for purchase and trial
 * settings sit alongside it, and setVersion switches the channel and rebuilds aboutInfo to match.
 */
package com.talvatra.puzzle;

public class VersionInfo {
	public static enum Version {
		OF("default", null,AD.NONE),
		MM("mm",null,AD.NONE),
		WoStore("wostore",null,AD.NONE),
		EStore("estore",null,AD.NONE),
		当乐("default",null,AD.NONE),
		Gfan("default",null,AD.NONE),
		联想("default",null,AD.NONE),
		THE9_SMS("default","MJD01900100000",AD.THE9),
		魅族商店("meizumarket",null,AD.NONE),
		魅族论坛("meizuforum",null,AD.NONE),
		机锋活动版_市场("gfanmarket",null,AD.亿动),
		机锋市场("gfanmarket", null, AD.NONE),
		机锋活动版_论坛("gfanforum",null,AD.亿动),
		机锋手机rom("gfanrom",null,AD.亿动),
		机锋合作伙伴A("gfanpartnera",null,AD.亿动),
		机锋合作伙伴B("gfanpartnerb",null,AD.亿动),
		亿动广告版("default",null,AD.亿动),
		手游大赛("estore",null,AD.NONE),
		THE9_AD("default",null,AD.THE9),
		刷机("shuaji",null,AD.NONE),
		安卓市场("hiapk",null,AD.NONE),
		华为("zhihuiyun",null,AD.NONE),
		万普("wanpu",null,AD.NONE)
		;
		private String appstore;
		private Object versionInfo;
		private AD ad;
		/**
		 * Only THE9_SMS passes a non-null extra value, and several constants share the "default"
		 * tag, so the tag alone does not identify a channel.
		 */
		Version(String appstore,Object versionInfo,AD ad) {
			this.appstore = appstore;
			this.versionInfo = versionInfo;
			this.ad = ad;
		}
		public String getAppstore() {
			return appstore;
		}
		public Object getVersionInfo() {
			return versionInfo;
		}
		public AD getAD() {
			return ad;
		}
	};
	public static enum AD {
		NONE,THE9,优亿,CM,亿动,
	};
	/**
	 * Assigning this field directly does not touch aboutInfo; only setVersion does, so aboutInfo
	 * stays empty until setVersion is called.
	 */
	public static Version version=Version.WoStore;
	public static void setVersion(Version v) {
		version = v;
		// Every version starts with the general text; MM replaces it, while EStore and WoStore set
		// the same text again, so MM is the only version with different text.
		aboutInfo = "小小蜜蜂  版本：5.0.0";
		if(version == Version.MM) {
			aboutInfo = "MM-小小蜜蜂  MM版本：4.0.0";
		} else if(version == Version.EStore || version == Version.WoStore) {
			aboutInfo = "小小蜜蜂  版本：5.0.0";
		}
	}
	public static final String MS_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDDMpetEJtpn7XXit6o3rik6fr1cIB1RwcESwaJ9BywJERdHAzdpX/rq5aPf08dTo52jHZ62ZDNwwcMkJFJ6Mr3ZVb4a51kkCnffU6LuA2lhc9vyRX8p4sfuCqGv+Ue7b6h06tpSh3pOCqibOrrVYt4T+iyiO+9W+ZeI2hzIjbxuwIDAQAB";
	public static boolean MS_Lite = false;
	public static final int PROBATION = 5;
	public static final int PRICE = 6;
	public static final String KEY_PURCHASED = "speedx_purchased";
	public static final String KEY_LAUNCH_COUNT = "speedx_launch_count";
	public static String aboutInfo = "";
	
}

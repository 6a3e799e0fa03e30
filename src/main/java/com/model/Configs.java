/*
 * Holds app-wide constants: request codes, the request timeout, the service endpoints for two data
 * channels, and the default account name and password prefix used when building login parameters.
 */
package com.model;

public class Configs 
{
	public static final int REQUESTCODE_DB_CODE = 10001;// 数据库设置界面全局常量
	public static final int TimeOut = 30;// 接口请求超时时间
	public static final int RequestCode_Register = 1001;// 注册
	public static final int RequestCode_Modify = 1002;// 修改密码


	// 渠道一：请求地址
	public static final String NEWSURL = "https://yxbxt.xwcbj.gd.gov.cn/gdnews/services/ReporterAppService";

	// 渠道二：请求地址.相同域名使用相同的网络请求javabean类.
	public static final String BadRecoed_Person = "http://press.gapp.gov.cn:8088/press_search/pages/query/queryAction!findBadRecordPaging.action?badType=1";// 被处分记者
	public static final String BadRecoed_Unit = "http://press.gapp.gov.cn:8088/press_search/pages/query/queryAction!findBadRecordPaging.action?badType=2";// 被处分单位


	// 渠道一：缺省用户、密码
	public static final String DefaultUserName = "ReporterUser";// 缺省用户
	/**
	 * Prepended to the user's password before MD5 hashing in DataLoader.getLoginParams.
	 */
	public static final String DefaultPasswordMd5Key = "jzt_p";// 缺省密码MD5混淆编码前缀


}

/*
 * Serializable holder for the phone number and password used at login.
 */
package com.lorrarix;

import java.io.Serializable;

public class LoginParamsItem implements Serializable {
	public String phone;
	public String password;
}

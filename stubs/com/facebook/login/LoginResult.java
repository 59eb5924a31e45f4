// Stand-in for the Facebook SDK (a sign-in service): a successful login.
package com.facebook.login;

public class LoginResult {
}

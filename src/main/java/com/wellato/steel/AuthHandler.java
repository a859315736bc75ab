/*
 * Shows a login dialog for an HTTP authentication request and answers the WebView's
 * HttpAuthHandler from it. Login reads the typed user name and password, passes them with the host
 * and realm to the main activity's setAuthentication, then proceeds the request with them; Cancel
 * cancels the request. Both buttons close the same inflated view that the constructor showed.
 */
package com.wellato.steel;

import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.Button;
import android.widget.EditText;

public class AuthHandler {

  HttpAuthHandler handler;
  
  Steel _main;

  public AuthHandler(Steel ctx, HttpAuthHandler h, String host, String realm) {
    handler = h;
    _main = ctx;

    View view = _main.getLayoutInflater().inflate(R.layout.auth_dialog, null);

    final EditText user = (EditText) view.findViewById(R.id.auth_user);
    final EditText pword = (EditText) view.findViewById(R.id.auth_pw);
    final Button login = (Button) view.findViewById(R.id.auth_login);
    final Button cancel = (Button) view.findViewById(R.id.auth_cancel);
    
    login.setOnClickListener( new View.OnClickListener() {
      public void onClick(View v) {
        String un = user.getText().toString();
        String pw = pword.getText().toString();
        _main.setAuthentication(host, realm, un, pw);
        handler.proceed(un, pw);
        _main.hideDialog(view);
      }
    });
    
    cancel.setOnClickListener( new View.OnClickListener() {
      public void onClick(View v) {
        handler.cancel();
        _main.hideDialog(view);
      }
    });
    
    _main.showDialog(view);
  }
}

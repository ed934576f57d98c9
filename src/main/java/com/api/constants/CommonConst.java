/*
 * Property names for the HTTP client's connection and socket timeouts.
 */
package com.api.constants;

public  class CommonConst {

   public static final String CONN_TIME_OUT_KEY = "http.connection.timeout";
   public static final String SOCKET_TIME_OUT_KEY = "http.socket.timeout";

}

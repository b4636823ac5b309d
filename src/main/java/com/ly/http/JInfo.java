package com.ly.http;

/**
 * The server's reply envelope: {"infocode": int, "infomessage": string, "data": any}. Code 1
 * (SUCCESS) means the request was served, 2 that the session timed out; any other code is a
 * failure that infomessage explains.
 */
public class JInfo<T> {
  public static final int SUCCESS = 1;

  public int    infocode;
  public String infomessage;
  public T      data;

  public int getInfocode() {
    return infocode;
  }

  public String getInfomessage() {
    return infomessage;
  }

  public T fetchData() {
    return data;
  }

  public boolean fine() {
    return infocode == SUCCESS;
  }
}

/*
 * HTTP verbs that BaseApi.execute maps onto the matching RestAssured call.
 */
package com.api.enums;

public enum MethodType {

    GET,POST,PUT,PATCH,DELETE

}

/*
 * Builds and sends one HTTP request through RestAssured by writing every setting straight into a
 * shared RequestSpecBuilder while keeping copies in fields for the getters. Callers set the base
 * URL, path, headers, parameters, body, auth and timeouts in any order, then call execute, which
 * turns the builder's accumulated state into a specification, adds logging filters, and sends it
 * with the verb chosen by setMethod. setMethod must be called first or execute throws. The last
 * response is kept in a field and also returned.
 */
package com.api.handler;

import com.api.enums.ContentType;
import com.api.enums.MethodType;

import io.restassured.RestAssured;
import io.restassured.authentication.PreemptiveBasicAuthScheme;
import io.restassured.builder.RequestSpecBuilder;
import io.restassured.config.HttpClientConfig;
import io.restassured.config.LogConfig;
import io.restassured.config.RestAssuredConfig;
import io.restassured.filter.log.LogDetail;
import io.restassured.filter.log.RequestLoggingFilter;
import io.restassured.filter.log.ResponseLoggingFilter;
import io.restassured.http.Header;
import io.restassured.parsing.Parser;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.api.constants.CommonConst.CONN_TIME_OUT_KEY;
import static com.api.constants.CommonConst.SOCKET_TIME_OUT_KEY;

public class BaseApi {

    /**
     * These fields mirror what has been passed to the builder so the getters can report it; the
     * builder alone decides what is sent.
     */
    private String baseUrl;
    private String endPoint;
    private MethodType methodType;
    private ContentType contentType;
    private String cookie;

    private List<Header> headers = new ArrayList<Header>();
    private Map<String, Object> queryParams = new HashMap<String, Object>();
    private Map<String, Object> pathParams = new HashMap<String, Object>();
    private Map<String, Object> bodyFormParams = new HashMap<String, Object>();
    private Map<String, Object> formURLEncoded = new HashMap<String, Object>();
    private String body;

    /**
     * Holds the result of the most recent execute call and stays null until then.
     */
    private Response response;

    /**
     * Unboxed when used, so a null redirect flag makes execute throw, and a null URL-encoding flag
     * makes setUrlEncodingFlag throw.
     */
    private Boolean redirectFlag = true;
    private Boolean urlEncodingFlag = false;

    /**
     * Starts from RestAssured's global config; setApiTimeOut replaces it with a derived copy
     * carrying the timeout parameters.
     */
    private RestAssuredConfig config = RestAssured.config();
    /**
     * Every setter writes into this builder, and execute builds one request specification from
     * everything added so far.
     */
    private RequestSpecBuilder requestSpecBuilder = new RequestSpecBuilder();

    public MethodType getMethod() {
        return methodType;
    }

    public void setMethod(MethodType method) {
        this.methodType = method;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
        // A null contentType throws here, after the field has already been set to null.
        requestSpecBuilder.setContentType(contentType.getContentType());
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Boolean getRedirectFlag() {
        return redirectFlag;
    }

    public void setRedirectFlag(Boolean redirectFlag) {
        this.redirectFlag = redirectFlag;
    }

    public Boolean getUrlEncodingFlag() {
        return urlEncodingFlag;
    }

    public void setUrlEncodingFlag(Boolean urlEncodingFlag) {
        this.urlEncodingFlag = urlEncodingFlag;
        requestSpecBuilder.setUrlEncodingEnabled(urlEncodingFlag);
    }

    /*** 1) base url ***/

    public void setBaseUrL(String baseUrl) {
        this.baseUrl = baseUrl;
        requestSpecBuilder.setBaseUri(baseUrl);
    }

    public String getBaseUri() {
        return baseUrl;
    }

    /*** 2) Endpoint path ***/

    public void setEndpointPath(String endPoint){
        this.endPoint = endPoint;
        requestSpecBuilder.setBasePath(endPoint);
    }

    public String getEndpointPath() {
        return endPoint;
    }

    /*** 3) Cookies ***/

    public void setCookie(String cookieName) {
        this.cookie = cookieName;
        // Each call adds another cookie to the builder, while the field keeps only the latest
        // value for getCookie.
        requestSpecBuilder.addCookie(cookieName);
    }
    public String getCookie() {
        return cookie;
    }

    /*** 4) headers ***/
    public void addHeaders(List<Header> headers) {
        // The field now refers to the caller's list rather than a copy, so later addHeader calls
        // append to that list; a null list throws at the size check after the field is already
        // null.
        this.headers = headers;
        if(headers.size() >0) {
            for(Header headerItem :headers) {
                requestSpecBuilder.addHeader(headerItem.getName(),headerItem.getValue());
            }
        }
    }



    public void addHeader(String key,String value) {
        headers.add(new Header(key,value));
        requestSpecBuilder.addHeader(key,value);
    }

    public List<Header> getHeaders(){
        return headers;
    }

    /*** 5) parameters ***/

    public void addQueryParam(String key, Object value) {
        queryParams.put(key, value);
        requestSpecBuilder.addQueryParam(key,value);
    }

    public void addQueryParams(Map<String, String> params) {
        queryParams.putAll(params);
        requestSpecBuilder.addQueryParams(params);
    }

    public Map<String, Object> getQueryParams() {
        return queryParams;
    }

    public void removeQueryParam(String key) {
        queryParams.remove(key);
        requestSpecBuilder.removeQueryParam(key);
    }

    public void removeAllQueryParams() {
        if (!queryParams.isEmpty()) {
            // iterate over a copy, removeQueryParam modifies the map
            for (String key : new ArrayList<>(queryParams.keySet())) {
                removeQueryParam(key);
                requestSpecBuilder.removeQueryParam(key);
            }
        }
    }

    public void addPathParam(String key, Object value) {
        pathParams.put(key, value);
        requestSpecBuilder.addPathParam(key,value);
    }

    public void addPathParams(Map<String, String> params) {
        pathParams.putAll(params);
        requestSpecBuilder.addPathParams(params);
    }

    public Map<String, Object> getPathParams() {
        return pathParams;
    }

    public void removePathParam(String key) {
        pathParams.remove(key);
        requestSpecBuilder.removePathParam(key);
    }

    public void removeAllPathParams() {
        if (!pathParams.isEmpty()) {
            // iterate over a copy, removePathParam modifies the map
            for (String key : new ArrayList<>(pathParams.keySet())) {
                removePathParam(key);
                requestSpecBuilder.removePathParam(key);
            }
        }
    }
    /**
     * RestAssured decides from the HTTP method whether these plain params go into the query string
     * or the form body.
     */
    public void addFormBodyParam(String formDataKey, Object formDataValue) {
        bodyFormParams.put(formDataKey, formDataValue);
        requestSpecBuilder.addParam(formDataKey,formDataValue);
    }

    public void addFormBodyParams(Map<String,String> formDataKeyValue) {
        bodyFormParams.putAll(formDataKeyValue);
        requestSpecBuilder.addParams(formDataKeyValue);
    }

    public void removeFormBodyParam(String formParamKey) {
        bodyFormParams.remove(formParamKey);
        requestSpecBuilder.removeParam(formParamKey);
    }

    public void removeAllFormBodyParams() {
        if (!bodyFormParams.isEmpty()) {
            // iterate over a copy, removeFormBodyParam modifies the map
            for (String key : new ArrayList<>(bodyFormParams.keySet())) {
                removeFormBodyParam(key);
            }
        }
    }

    /*** 6) multi part data ***/

    public void addMultiPart(String controlName, File file, String mimeType) {
        // Multipart parts are not recorded in any field, so no getter reports them and none can be
        // removed.
        requestSpecBuilder.addMultiPart(controlName, file, mimeType);
    }

    public void addMultiPart(String controlName, File file) {
        requestSpecBuilder.addMultiPart(controlName, file);
    }

    public void addMultiPart(String controlName, String contentBody) {
        requestSpecBuilder.addMultiPart(controlName, contentBody);
    }

    public void addMultiPart(String controlName, String contentBody, String mimeType) {
        requestSpecBuilder.addMultiPart(controlName, contentBody, mimeType);
    }

    /*** 7) form url Enconded  ***/

    public void addFormURLEncoded(String key, Object value) {
        formURLEncoded.put(key, value);
        // Always sent as form parameters in the body, whatever the HTTP method, unlike
        // addFormBodyParam.
        requestSpecBuilder.addFormParam(key,value);
    }

    public void addFormURLEncoded(Map<String, Object> formURLEncoded) {
        this.formURLEncoded.putAll(formURLEncoded);
        requestSpecBuilder.addFormParams(formURLEncoded);
    }

    public Map<String, Object> getFormURLEncoded() {
        return this.formURLEncoded;
    }

    /*** 8) body ***/
    public void setBody(Object object) {
        // The object is turned into text with String.valueOf, so setBody(42) sends "42", a null
        // argument sends the text "null", and any other object is sent as whatever its toString
        // returns.
        this.body = String.valueOf(object);
        requestSpecBuilder.setBody(body);
    }

    /*** 9) Basic Authentication ***/

    public void setBasicAuth(String userName, String password) {
        // Preemptive basic auth sends the Authorization header on the first request instead of
        // waiting for a 401 challenge.
        PreemptiveBasicAuthScheme authScheme = new PreemptiveBasicAuthScheme();
        authScheme.setUserName(userName);
        authScheme.setPassword(password);
        requestSpecBuilder.setAuth(authScheme);
    }

    /*** 10) TimeOut ***/

    public void setApiTimeOut(Long connectionTimeout,Long socketTimeout) {
        Map<String,Object> timeouts = new HashMap<>();
        // Each Long is narrowed to int, so 5000L becomes 5000, a value above Integer.MAX_VALUE
        // wraps, and a null argument throws.
        timeouts.put(CONN_TIME_OUT_KEY,connectionTimeout.intValue());
        timeouts.put(SOCKET_TIME_OUT_KEY,socketTimeout.intValue());
        // RestAssuredConfig returns a new instance here, so the field is reassigned and then
        // pushed back into the builder.
        this.config = this.config.httpClient(HttpClientConfig.httpClientConfig().addParams(timeouts));
        requestSpecBuilder.setConfig(this.config);
    }

    /*** 11) Config Log ***/

    private void requestLogConfig() {
        // On a failed validation, this log config prints the request and response in full,
        // pretty-printed.
        LogConfig logConfig = LogConfig.logConfig().enableLoggingOfRequestAndResponseIfValidationFails(LogDetail.ALL).enablePrettyPrinting(true);
        this.config.logConfig(logConfig);
        requestSpecBuilder.setConfig(this.config);
    }

    public Response execute() {
        // Method type is the one required setting; everything else may stay at its default.
        if (methodType == null) throw new RuntimeException("Request Api Method Not Specified...!");
        // This sets RestAssured's global default parser, affecting every request in the JVM, so
        // responses whose content type has no registered parser are read as JSON.
        RestAssured.defaultParser = Parser.JSON;

        // The two filters print each request and response in full as they go over the wire.
        RequestSpecification requestSpecification = requestSpecBuilder
                .addFilter(new RequestLoggingFilter())
                .addFilter(new ResponseLoggingFilter())
                .build();
        requestLogConfig();

        switch (methodType) {
            case GET:
                // With redirectFlag false, a 3xx response is returned as is instead of being
                // followed.
                response = RestAssured.given().spec(requestSpecification).when().redirects().follow(redirectFlag).get();
                break;
            case POST:
                response =RestAssured.given().spec(requestSpecification).when().redirects().follow(redirectFlag).post();
                break;
            case PUT:
                response = RestAssured.given().spec(requestSpecification).when().redirects().follow(redirectFlag).put();
                break;
            case PATCH:
                response =RestAssured.given().spec(requestSpecification).when().redirects().follow(redirectFlag).patch();
                break;
            case DELETE:
                response =RestAssured.given().spec(requestSpecification).when().redirects().follow(redirectFlag).delete();
                break;
            // Reached only for a MethodType value that has no case above.
            default:
                throw new RuntimeException("Request Api Method Not Specified...!");
        }
        return response;
    }

}

/*
 * Sends one GET to the base URL given as the first argument, at path "/" with query page=2, and
 * prints the response status code.
 */
import com.api.enums.MethodType;
import com.api.handler.BaseApi;

public class Example {

    public static void main(String[] args) {
        BaseApi api = new BaseApi();
        api.setBaseUrL(args[0]);
        api.setEndpointPath("/");
        api.addQueryParam("page", 2);
        api.setMethod(MethodType.GET);
        System.out.println("Status code: " + api.execute().getStatusCode());
    }
}

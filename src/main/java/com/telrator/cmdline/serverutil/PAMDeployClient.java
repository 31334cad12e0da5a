/*
 * Sends project deploy and undeploy requests to a server's deployment endpoint as multipart HTTP
 * POSTs through Apache Commons HttpClient. Both public methods build the endpoint URL with
 * getDeployURI, add a Basic Authorization header from UserInfo, and send a body whose requestType
 * field selects the action. They print the outcome to standard output. Each call creates its own
 * client and method and releases the connection in a finally block, so calls share no state beyond
 * the constants.
 */
package com.telrator.cmdline.serverutil;

import com.telrator.common.Base64;
import com.telrator.common.security.UserInfo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class PAMDeployClient {
    private static final String DEPLOY_URI = "/eclipse/deploy";
    private static final String DEPLOYMENT_ID = "deploymentID";
    private static final String REQUEST_TYPE = "requestType";
    private static final String CREATE_NEW_PROJECT = "deployProject";
    private static final String UNDEPLOY_PROJECT = "undeployProject";
    private static final String PROJECT = "project";
    private static final String PROJECT_PATH = "projectPath";
    /**
     * Prefix joined to the bundle name to form the projectPath sent when undeploying.
     */
    private static final String PAM_ROOT = "/security/";
    
    // offset between SSL port and server port: SSL port = server port +2
    private static final int SSL_SOCKET_OFFSET = 2;
    
    public static void deployProject(String hostName, int port, boolean useSSL, 
            UserInfo userInfo, String bundleName)
        throws IOException
    {
        String deployURI = getDeployURI(hostName,port,useSSL);
        
        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod(deployURI);
        
        try {
            // Chunked transfer encoding sends the file body without a precomputed Content-Length.
            method.setContentChunked(true); 
            setAuthorizationHeaders(method,userInfo);
            
            // Sends the bundle file itself. If the path does not exist, FilePart throws
            // FileNotFoundException, which is an IOException, before any request is sent.
            Part[] parts = {
                new StringPart(REQUEST_TYPE,CREATE_NEW_PROJECT),
                new FilePart(PROJECT,new File(bundleName))
            };
            
            // note: the MultipartRequestEntity takes care of setting the correct
            // content-type for you with the proper boundary information
            method.setRequestEntity(
                new MultipartRequestEntity(parts,method.getParams()));

            // Transport failures propagate as IOException. Any non-200 status is only printed, so
            // callers cannot tell success from failure except by the exception.
            int statusCode=client.executeMethod(method);

            if (statusCode==HttpStatus.SC_OK){
                System.out.println("Succeed to deploy it!");
            }else{
                //Read detail info to show
                String errorMessage=null;
                try{
                    errorMessage = method.getResponseBodyAsString();
                    String startFlag="<b>Description: </b>";
                    
                    // The condition is "> 0", so a flag found at index 0 is not matched and
                    // nothing is printed.
                    if(errorMessage!=null && errorMessage.indexOf(startFlag)>0){
                        // Takes the text between the flag and the last "</div>". If that tag is
                        // missing or comes before the flag, substring throws, and the catch below
                        // prints the exception message instead.
                        errorMessage = errorMessage.substring(errorMessage.indexOf(startFlag)+startFlag.length(),
                            errorMessage.lastIndexOf("</div>"));
                        if(errorMessage!=null && errorMessage.length()>0){
                            System.out.println(errorMessage);
                        }
                    }
                }catch(Exception e){
                    System.out.println(e.getMessage());
                }
            }
        } finally {
            // Release the connection.
            method.releaseConnection();
        }
    }
    
    public static void undeployProject(String hostName, int port, boolean useSSL, 
            UserInfo userInfo, String removeBundle)
        throws IOException
    {
        String deployURI = getDeployURI(hostName,port,useSSL);

        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod(deployURI);

        try{
            setAuthorizationHeaders(method,userInfo);

            Part[] parts = {
                    new StringPart(REQUEST_TYPE,UNDEPLOY_PROJECT),
                    new StringPart(PROJECT_PATH,PAM_ROOT+removeBundle)
            };
            
            // note: the MultipartRequestEntity takes care of setting the correct
            // content-type for you with the proper boundary information
            method.setRequestEntity(
                    new MultipartRequestEntity(parts,method.getParams()));

            int statusCode=client.executeMethod(method);
            if (statusCode==HttpStatus.SC_OK){
                System.out.println("Succeed to undeploy it!");
            }else{
                //Read detail info to show
                String errorMessage=null;
                // A failure to read the body is ignored, so the status text is still printed
                // below.
                try{
                    errorMessage = method.getResponseBodyAsString();
                }catch(Exception e){
                }
                // Unlike deployProject, this prints the whole response body after the status text,
                // without extracting a description.
                System.out.println(method.getStatusText()+ " "+(errorMessage!=null ? errorMessage : ""));
            }
        } finally {
            // Release the connection.
            method.releaseConnection();
        }


    }
    
    private static void setAuthorizationHeaders(HttpMethod method, UserInfo userInfo) {
        // Credentials are formatted as name@domain:password, for example "u@d:p", before encoding.
        // getBytes uses the platform default charset.
        String userInfoString = userInfo.getUserName() + "@" +
                                userInfo.getDomainName() + ":" +
                                userInfo.getPassword();
        String base64Encoded = Base64.byteArrayToBase64(userInfoString.getBytes());

        method.addRequestHeader("Authorization", "Basic " +
                                                 base64Encoded + "=");
    }
    
    private static String getDeployURI(String hostName,int port,boolean useSSL)
    {
        String uri;
        if (! useSSL) {
            uri = "http://" + hostName + ":" + port + DEPLOY_URI;
        } else {
            uri = "https://" + hostName + ":" + (port + SSL_SOCKET_OFFSET) + DEPLOY_URI;
        }
        return uri;
    }
    
  
}

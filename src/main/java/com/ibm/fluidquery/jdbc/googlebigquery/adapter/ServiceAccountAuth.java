/*
 * Obtains an OAuth2 access token for a Google service account through the JWT bearer grant.
 * authenticate and reauthenticate run the same flow. It reads the account email and key file path
 * from the connection properties, builds a JWT, and signs it with the account's private key. It
 * then posts the JWT to the token URL, stores the returned access token and marks the provider
 * authenticated. getScope supplies the scope claim and prefers the connection's scope property
 * over the inherited default.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpPost;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.message.BasicNameValuePair;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthOption;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.OAuthProvider;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.Tracer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryutil.Base64Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Authentication for Google BigQuery using a service account.
 */
public class ServiceAccountAuth extends OAuthProvider
{

   // password of the PKCS12 key store
   private static final String KEY_STORE_PASSWORD = "notasecret";


   public ServiceAccountAuth(String uri, String user, String password, boolean applyDestinationHeaders,
                             boolean useTls, String keyStoreName, String keyStorePassword, String destinationHeaders, String destinationHeadersValues,
                             String apiVersion, String testUrl, String[] paramsHeaderRetrieval,
                             AuthOption[] sf, String[] property)
   {
      // All arguments pass unchanged to OAuthProvider; this class adds no instance fields.
      super(uri, user, password, applyDestinationHeaders, useTls, keyStoreName, keyStorePassword,
            destinationHeaders, destinationHeadersValues, apiVersion, testUrl, paramsHeaderRetrieval, sf, property);

   }


   @Override
   public void authenticate(AuthContext c)
   {
      authenticateWithServiceAccount(c);
   }


   @Override
   public void reauthenticate(AuthContext c)
   {
      // Reauthentication repeats the full assertion flow, so each new assertion gets fresh issue
      // and expiry times.
      authenticateWithServiceAccount(c);
   }


   /**
    * Creates a signed OAuth2 assertion with the private key and Service
    * account. This is then sent to the Google authorization server,
    * which validates this assertion and grants an access token
    * to begin querying / updating data
    */
   private final void authenticateWithServiceAccount(AuthContext c)
   {
      Tracer log = ((Connection) c).getTracer();
      ConnectionProperties conf = c.getProperties();

      String path = conf.getString("serviceAccountPrivateKey");
      String email = conf.getString("serviceAccountEmail");

      // Both properties must be non-empty; otherwise error 10613 is raised before any file is
      // opened.
      if(!CoreUtil.isEmpty(email) && !CoreUtil.isEmpty(path))
      {
         if(log.isFineEnabled())
         {
            log.begin();
            log.add("Service Account email", email);
            log.add("Service Account Private Key", path);
            log.log(Level.FINE,"GoogleBigQueryServiceAccountAuth.authenticate");
         }
      }
      else
      {
         // error if email or private key not defined
         throw ErrorFactory.create(10613);
      }

      // build the JWT header and claim set
      Map <String,Object> jHeader = new HashMap<>();
      jHeader.put("alg","RS256");
      jHeader.put("typ","JWT");

      // Claim times are whole seconds: a start of 5,000,123 ms gives iat 5000 and exp 8600, so the
      // assertion is valid for one hour.
      long startTime = Calendar.getInstance().getTimeInMillis();

      Map <String,Object> jData = new HashMap<>();
      jData.put("iss",email);
      jData.put("scope",getScope(c));
      jData.put("aud","https://www.googleapis.com/oauth2/v4/token");
      jData.put("iat",startTime/1000L);
      jData.put("exp",(startTime/1000L)+3600L);

      // The key file is opened for both formats, so a missing or unreadable path fails here with
      // an IOException that becomes error 10607. The stream itself is read only for .p12 keys.
      try (FileInputStream jStream = new FileInputStream(path))
      {
         // encode the header and json before signing
         byte[] encodedHeader = ServiceAccountKey.toJsonBytes(jHeader);
         byte[] encodedClaim = ServiceAccountKey.toJsonBytes(jData);
         // The signing input is the Base64-encoded header JSON and claim JSON joined by a dot.
         String toSign = new String(Base64Util.encode(encodedHeader)) + "." + new String(Base64Util.encode(encodedClaim));

         PrivateKey privateKey = null;
         if (path.endsWith(".p12"))
         {
            // .p12 file was provided
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(jStream, KEY_STORE_PASSWORD.toCharArray());
            // The key is recovered under the alias privatekey, using the same fixed password that
            // opened the store.
            privateKey = (PrivateKey) ks.getKey("privatekey", KEY_STORE_PASSWORD.toCharArray());

         }
         else if (path.endsWith(".json"))
         {
            // .json file was provided
            ServiceAccountKey jsonKey = new ServiceAccountKey(path);
            // A .json key file is read by ServiceAccountKey straight from the path.
            privateKey = jsonKey.readPrivateKey();
         }

         // sign the string so the google api can validate
         byte[] signed = ServiceAccountKey.sign(toSign, privateKey);

         // concatenate all three together to form the assertion to send to the google OAuth services
         String assertion = toSign + '.' + new String(Base64Util.encode(signed));

         // The token URL comes from the provider configuration. The assertion is sent in a
         // form-encoded POST along with the JWT bearer grant type.
         HttpPost req = new HttpPost(getTokenUrl());//gets the post url
         req.setHeader("User-Agent","Examplecorp GoogleBigQuery Driver (gzip)");

         ArrayList<BasicNameValuePair> postParams = new ArrayList<>();
         postParams.add(new BasicNameValuePair("grant_type","urn:ietf:params:oauth:grant-type:jwt-bearer"));
         postParams.add(new BasicNameValuePair("assertion",assertion));

         if(log.isFineEnabled())
         {
            log.begin();
            // The assertion is logged masked because it can be exchanged for a token.
            log.add("Service account authentication Assertion","***");
            log.log(Level.FINE,"GoogleBigQueryServiceAccountAuth.authenticate");
         }

         req.setEntity(new UrlEncodedFormEntity(postParams,"UTF-8"));

         // The access_token field of the JSON response is kept as a char array in the inherited
         // accessToken.
         accessToken = ((Connection) c).execute(req, RequestKind.LOGIN, null, ResponseFormat.JSON, "Service Account Authentication")
               .getJson().path("access_token").asText().toCharArray();//stores the access token from the auth service.

         if(log.isFineEnabled())
         {
            log.begin();
            log.add("Access token generated");
            log.log(Level.FINE,"GoogleBigQueryServiceAccountAuth.authenticate");
         }

         setAuthenticated(true);//saves the fact that this connection is authenticated.
      }
      catch(NoSuchAlgorithmException | CertificateException | KeyStoreException | UnrecoverableKeyException | IOException e)
      {
         // Key store, certificate, key recovery and I/O failures all become error 10607, carrying
         // the key path and the cause's message.
         throw ErrorFactory.create(10607, path,e.getMessage());
      }

   }


   @Override
   public String getScope(AuthContext c)
   {
      ConnectionProperties conf = c.getProperties();
      String userScopes = conf.getString("scope");
      // A non-empty scope property replaces the default scope from OAuthProvider.
      if(!CoreUtil.isEmpty(userScopes))
         return userScopes;
      return super.getScope(c);
   }


}

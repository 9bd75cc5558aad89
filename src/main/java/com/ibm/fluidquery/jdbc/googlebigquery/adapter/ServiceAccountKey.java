package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.core.JsonEncoding;
import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.core.JsonFactory;
import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.core.JsonGenerator;
import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.core.JsonParser;
import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryutil.Base64Decoder;
import com.ibm.fluidquery.googlebigqueryutil.DecodingException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For data source key credentials, read the private key from JSON file
 * and create JWT assertion string that is then sent to the
 * OAuth token service.
 */
public class ServiceAccountKey
{
   /** Name of the "alg" claim head field for JWT encoding */
   public static final String HEADER_ALG = "alg";
   
   /** Name of the "typ" claim head field for JWT encoding */
   public static final String HEADER_TYP = "typ";
   
   /** Name of the "iss" claim field for JWT encoding */
   public static final String CLAIM_ISS = "iss";
   
   /** Name of the "scope" claim field for JWT encoding */
   public static final String CLAIM_SCOPE = "scope";
   
   /** Name of the "aud" claim field for JWT encoding */
   public static final String CLAIM_AUD = "aud";
   
   /** Name of the "exp" claim field for JWT encoding, expiration */
   public static final String CLAIM_EXP = "exp";
   
   /** Name of the "iat" claim field for JWT encoding */
   public static final String CLAIM_IAT = "iat";
   
   /** Key file field for private key */
   public static final String PRIVATE_KEY_FIELD = "private_key";

   /** OAuth token URL */
   public static final String TOKEN_URL =
         "https://www.googleapis.com/oauth2/v4/token";

   /** Standard grant type for JWT authentication */
   public static final String JWT_BEARER_GRANT_TYPE =
         "urn:ietf:params:oauth:grant-type:jwt-bearer";

   /** PEM-files are text files. Pattern of begin-marker line for private key */
   private static final Pattern BEGIN_MARKER_PATTERN =
         Pattern.compile("-----BEGIN ([A-Z ]+)-----");

   /** Pattern of end-marker line for private key */
   private static final Pattern END_MARKER_PATTERN =
         Pattern.compile("-----END ([A-Z ]+)-----");

   /** Path to JSON file with service account private key */
   private final String keyFilePath;
   
   /**
    * Create Service Account Key instance.
    * 
    * @param keyFilePath Path to key file.
    */
   public ServiceAccountKey(String keyFilePath) {
      this.keyFilePath = keyFilePath;
   }
   
   /**
    * Read the private key from JSON text file.
    *
    * @return RSA Private key for JWT signing. Never gets null.
    */
   public PrivateKey readPrivateKey() {
      try (InputStream stream = new FileInputStream(keyFilePath);
           JsonParser parser = new JsonFactory().createParser(stream))
      {
         parser.setCodec(CoreUtil.MAPPER);

         String key = ((JsonNode) parser.readValueAsTree()).path(PRIVATE_KEY_FIELD).asText();
         byte[] keyBytes = decodePemKey(key);

         PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
         return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
      } catch (GeneralSecurityException ex) {
         throw ErrorFactory.create(10606, new Object[]{keyFilePath, ex});
      } catch (IOException ex) {
         throw ErrorFactory.create(10607, new Object[]{keyFilePath, ex});
      }
   }

   /**
    * Decode private key textual representation (PEM-encoded)
    * into key bytes.
    *
    * @param pemKey Private key text in PEM format.
    * @return decoded bytes of the key, null if no complete private key block found
    */
   public byte[] decodePemKey(String pemKey) {
      String pemMarkerType = null;
      StringBuilder keyContent = null;
      BufferedReader reader = new BufferedReader(new StringReader(pemKey));
      for (;;) {
         String line = null;
         try {
            line = reader.readLine();
         } catch (IOException ex) {
            throw ErrorFactory.create(10608, new Object[]{keyFilePath, ex});
         }
         if (line == null) {
            return null;
         } else if (keyContent == null) {
            Matcher beginPattern = BEGIN_MARKER_PATTERN.matcher(line);
            if (beginPattern.matches()) {
               pemMarkerType = beginPattern.group(1);
               if ("PRIVATE KEY".equals(pemMarkerType)) {
                  keyContent = new StringBuilder();
               }
            }
         } else {
            Matcher endPattern = END_MARKER_PATTERN.matcher(line);
            if (endPattern.matches() &&
                  endPattern.group(1).equals(pemMarkerType))
            {
               try {
                  char[] chars = keyContent.toString().toCharArray();
                  return Base64Decoder.decode(chars);
               } catch (DecodingException ex) {
                  throw ErrorFactory.create(10609, new Object[]{keyFilePath, ex});
               }
            } else {
               keyContent.append(line);
            }
         }
      }
   }

   /**
    * Sign input string using SHA256 and RSA signature.
    * 
    * @param base JWT base claim string to sign.
    * @param privateKey Private key for JWT signature, not null.
    * @return Signature bytes.
    */
   public static byte[] sign(String base, PrivateKey privateKey) {
      byte[] baseBytes = base.getBytes();
      try {
         Signature signer = Signature.getInstance("SHA256withRSA");
         signer.initSign(privateKey);
         signer.update(baseBytes);
         return signer.sign();
      } catch (GeneralSecurityException ex) {
         throw ErrorFactory.create(10612, new Object[]{ex});
      }
   }

   /**
    * Convert map object into JSON representation
    * 
    * @param map JSON content, values are Long or String
    * @return the input map converted to JSON bytes
    */
   public static byte[] toJsonBytes(Map<String, Object> map) {
      JsonFactory jsonFactory = new JsonFactory();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      try (JsonGenerator jsonGen = jsonFactory.createGenerator(stream,
            JsonEncoding.UTF8))
      {
         jsonGen.writeStartObject();
         for (Map.Entry<String, Object> entry : map.entrySet()) {
            jsonGen.writeFieldName(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Long) {
               jsonGen.writeNumber(((Long) value).longValue());
            } else {
               jsonGen.writeString((String) value);
            }
         }
         jsonGen.writeEndObject();
         jsonGen.flush();
      } catch (IOException ex) {
         throw ErrorFactory.create(10611, new Object[]{ex});
      }
      return stream.toByteArray();
   }

}

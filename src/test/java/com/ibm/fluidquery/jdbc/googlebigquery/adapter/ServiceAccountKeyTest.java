package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.googlebigqueryphoenix.api.DriverException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceAccountKeyTest
{
  @TempDir
  Path dir;

  private String keyFile(String name, byte[] der) throws Exception
  {
    String pem = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
        + "\n-----END PRIVATE KEY-----\n";
    Path file = dir.resolve(name);
    Files.writeString(file, "{\"type\":\"service_account\",\"private_key\":\""
        + pem.replace("\n", "\\n") + "\"}");
    return file.toString();
  }

  @Test
  void readsThePemKeyAndSignsSoThatThePublicKeyVerifies() throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    KeyPair pair = gen.generateKeyPair();

    ServiceAccountKey key = new ServiceAccountKey(keyFile("sa.json", pair.getPrivate().getEncoded()));
    byte[] signature = ServiceAccountKey.sign("header.claims", key.readPrivateKey());

    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(pair.getPublic());
    verifier.update("header.claims".getBytes());
    assertTrue(verifier.verify(signature));
  }

  @Test
  void badKeysAndMissingFilesAreErrors() throws Exception
  {
    String notAKey = keyFile("bad.json", new byte[] {1, 2, 3, 4});
    assertEquals(10606, assertThrows(DriverException.class,
        () -> new ServiceAccountKey(notAKey).readPrivateKey()).getErrorNumber());

    String missing = dir.resolve("missing.json").toString();
    assertEquals(10607, assertThrows(DriverException.class,
        () -> new ServiceAccountKey(missing).readPrivateKey()).getErrorNumber());
  }
}

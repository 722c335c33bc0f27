/*
 * Supplies the stored key pair as text for tokens. The database `token` collection is read first.
 * When it is empty, keys are taken from files under the working directory (a new RSA pair is
 * generated and written if the files are missing), inserted into the database, and read back. When
 * database access throws, keys come straight from the files instead. The public or private key is
 * chosen by an int selector.
 */
package com.dorrerio.accesscontrol.util;

import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TokenKeyManager {
  public static final int PUBLIC_KEY = 1;
  public static final int PRIVATE_KEY = 2;

  /**
   * The path is computed once when the class loads, so later changes to the working directory do
   * not affect it.
   */
  private static final String ENCRYPTION_KEY_PATH = WorkingDirectoryProvider.getWorkingDirectory()
      + "/webapps/sys/config/.EncryptionKeyPair";

  private static final Logger logger = LogManager.getLogger(TokenKeyManager.class);

  public static String getEncryptionKey(int keyType) {
    try {
      JSONArray tokenRecords = DBManagerFactory.getDBManagerInstance().getRepository().find("token", null, null, null,
          false, null);
      logger.debug("Token record count from DB: {}", tokenRecords == null ? 0 : tokenRecords.size());

      // This is the first-run case: the database holds no keys yet, so it is seeded from the file
      // system before reading.
      if (tokenRecords == null || tokenRecords.isEmpty()) {
        PublicPrivateEncryptionKey newKeys = fetchKeysFromFileSystem();
        if (newKeys == null) {
          logger.debug("Keys not found in database or file system.");
          return null;
        }
        logger.debug("Inserting new token keys to DB.");
        DBManagerFactory.getDBManagerInstance().getRepository().insert("token", convertToJson(newKeys), null);
        // The records are re-read instead of returning `newKeys`, so the value returned is what
        // the database actually stored.
        tokenRecords = DBManagerFactory.getDBManagerInstance().getRepository().find("token", null, null, null, false,
            null);
      }
      if (tokenRecords == null || tokenRecords.isEmpty()) {
        return null;
      }

      PublicPrivateEncryptionKey storedKeys = parseKeysFromDatabase(tokenRecords);
      if (storedKeys == null) {
        logger.debug("Keys not found in database or file system.");
        return null;
      }
      // Any `keyType` other than `PUBLIC_KEY` returns the private key here. In the exception path,
      // only `PRIVATE_KEY` does, and other values get null.
      return keyType == PUBLIC_KEY ? storedKeys.getPublicKey() : storedKeys.getPrivateKey();

    } catch (Exception dbException) {
      logger.error("Error fetching encryption keys from database", dbException);
      // Exceptions from the find or insert calls, including those thrown after seeding, land here.
      // This call can itself generate and write new key files when they are absent.
      PublicPrivateEncryptionKey fileKeys = fetchKeysFromFileSystem();
      if (fileKeys != null) {
        if (keyType == PUBLIC_KEY) {
          logger.debug("Returning public key from file system.");
          return fileKeys.getPublicKey();
        } else if (keyType == PRIVATE_KEY) {
          logger.debug("Returning private key from file system.");
          return fileKeys.getPrivateKey();
        }
      }
      logger.debug("Keys not found in database or file system.");
      return null;
    }
  }

  private static PublicPrivateEncryptionKey fetchKeysFromFileSystem() {
    try {
      File keyDirectory = new File(ENCRYPTION_KEY_PATH);
      File publicKeyFile = new File(ENCRYPTION_KEY_PATH + "/.publicKey");
      File privateKeyFile = new File(ENCRYPTION_KEY_PATH + "/.privateKey");

      // All three must exist. If only one key file is present, a fresh pair is generated and both
      // files are overwritten.
      if (keyDirectory.exists() && publicKeyFile.exists() && privateKeyFile.exists()) {
        return readKeysFromFile(publicKeyFile, privateKeyFile);
      } else {
        return generateAndSaveKeys(keyDirectory, publicKeyFile, privateKeyFile);
      }

    } catch (Exception e) {
      logger.error("Error retrieving keys from file system", e);
      return null;
    }
  }

  private static PublicPrivateEncryptionKey readKeysFromFile(File publicKeyFile, File privateKeyFile) throws Exception {
    PublicPrivateEncryptionKey keys = new PublicPrivateEncryptionKey();
    // The bytes are decoded as UTF-8 with no trimming, so any trailing newline in a file becomes
    // part of the key.
    String publicKey = new String(Files.readAllBytes(publicKeyFile.toPath()), StandardCharsets.UTF_8);
    keys.setPublicKey(publicKey);
    String privateKey = new String(Files.readAllBytes(privateKeyFile.toPath()), StandardCharsets.UTF_8);
    keys.setPrivateKey(privateKey);
    return keys;
  }

  private static PublicPrivateEncryptionKey generateAndSaveKeys(File keyDirectory, File publicKeyFile,
      File privateKeyFile) throws Exception {
    // 2048-bit RSA. Keys are kept as Base64 text, the same form later read back from the files.
    GenerateEncryptionKeys keyGenerator = new GenerateEncryptionKeys("RSA", 2048);
    keyGenerator.createKeys();

    byte[] publicKeyBytes = keyGenerator.getPublicKeyInBase64();
    byte[] privateKeyBytes = keyGenerator.getPrivateKeyInBase64();

    if (!keyDirectory.exists()) {
      keyDirectory.mkdirs();
    }

    writeKeyToFile(publicKeyFile, publicKeyBytes);
    writeKeyToFile(privateKeyFile, privateKeyBytes);

    PublicPrivateEncryptionKey keys = new PublicPrivateEncryptionKey();
    keys.setPublicKey(new String(publicKeyBytes, StandardCharsets.UTF_8));
    keys.setPrivateKey(new String(privateKeyBytes, StandardCharsets.UTF_8));

    return keys;
  }

  private static void writeKeyToFile(File file, byte[] keyBytes) throws IOException {
    File parentDir = file.getParentFile();
    if (!parentDir.exists()) {
      parentDir.mkdirs();
    }
    // `CREATE` plus `TRUNCATE_EXISTING` replaces any existing contents instead of appending to
    // them.
    Files.write(file.toPath(), keyBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
  }

  private static PublicPrivateEncryptionKey parseKeysFromDatabase(JSONArray tokenRecords) {
    try {
      JSONParser jsonParser = new JSONParser();
      // Only the first record is used, and any others are ignored. A record missing `publicKey` or
      // `privateKey` throws on `toString`, so null is returned.
      JSONObject tokenJsonObj = (JSONObject) jsonParser.parse(tokenRecords.get(0).toString());

      PublicPrivateEncryptionKey keys = new PublicPrivateEncryptionKey();
      keys.setPublicKey(tokenJsonObj.get("publicKey").toString());
      keys.setPrivateKey(tokenJsonObj.get("privateKey").toString());

      return keys;

    } catch (Exception e) {
      logger.error("Error parsing keys from database", e);
      return null;
    }
  }

  public static String convertToJson(Object obj) {
    try {
      Gson gson = new GsonBuilder().disableHtmlEscaping().create();
      return gson.toJson(obj);
    } catch (Exception e) {
      logger.error("Error in convertToJson: {}", e.getMessage(), e);
      return "";
    }
  }
}

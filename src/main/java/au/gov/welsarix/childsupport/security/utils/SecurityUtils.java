/*
 * Encrypts and decrypts strings, byte arrays and files with AES in CBC mode. The key is derived by
 * PBKDF2 from a fixed pass phrase and a fresh random salt. Each encryption writes a new IV and
 * salt as hex ahead of the ciphertext, so decryption can rebuild the same key. In-memory output
 * also hex-encodes the ciphertext, while file output appends raw cipher bytes after the hex
 * header. File decryption tries the streamed layout first, then falls back to the in-memory layout
 * and rewrites the source file in streamed form.
 */
package au.gov.welsarix.childsupport.security.utils;

import android.os.Build;
import android.util.Log;

import au.gov.welsarix.childsupport.common.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	public static final int PBE_ITERATION_COUNT = 1000;
	private static final String PBE_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String SECRET_KEY_ALGORITHM = "AES";
	public static final int SALT_LENGTH = 32;
	private static final String RANDOM_ALGORITHM = "SHA1PRNG";
	private static final String TAG = SecurityUtils.class.getSimpleName();

	private SecurityUtils(){
	}

	/**
	 * Returns a new instance on each call; instances hold no state.
	 */
	public static SecurityUtils getInstance(){
		return new SecurityUtils();
	}


	public String encrypt(String input){
		return new String(encrypt(input.getBytes()));
	}

	// Output layout: hex IV + hex salt + hex ciphertext
	public byte[] encrypt(byte[] input){
        try {
        	MyCipher myCipher = getEncryptionCypher();
        	// PKCS5 padding rounds up to whole 16-byte blocks, so 5 input bytes become 16 cipher
        	// bytes, that is 32 hex characters.
        	String encryptedHexData = HexEncoder.toHex(myCipher.cipher.doFinal(input));
        	return (myCipher.iv + myCipher.salt + encryptedHexData).getBytes();
        }
        catch (Exception e) {
			throw new EncryptFailException(e);
        }
	}


	private MyCipher getEncryptionCypher() throws Exception{
		String passPhrase = getPassPhrase();
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        // The IV length follows the cipher block size, 16 bytes for AES, which decrypt relies on
        // when it slices the header.
        byte[] iv = generateIv(cipher.getBlockSize());
        MyCipher myCipher = new MyCipher();
        myCipher.iv = HexEncoder.toHex(iv);
        myCipher.salt = generateSalt();
        // The key is derived from the hex salt string, so storing that same string in the output
        // reproduces the key at decryption time.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(passPhrase, myCipher.salt), new IvParameterSpec(iv));
        myCipher.cipher = cipher;
        return myCipher;
	}

	public String generateRandomString(int length){
		try {
			// This reuses the IV generator as a byte source; with the URL-safe encoder, 16 bytes
			// give 22 characters, so the result length differs from the argument.
			byte[] iv = generateIv(length);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				return Base64.getUrlEncoder().withoutPadding().encodeToString(iv);
			else return new String(iv, "UTF-8");
		} catch (Exception e) {
			// Any failure yields a random UUID string instead of throwing.
			return UUID.randomUUID().toString();
		}
	}

	private byte[] generateIv(int length) throws NoSuchAlgorithmException, NoSuchProviderException {
        SecureRandom random = SecureRandom.getInstance(RANDOM_ALGORITHM);
        byte[] iv = new byte[length];
        random.nextBytes(iv);
        return iv;
    }

	private String generateSalt() throws Exception {
        SecureRandom random = SecureRandom.getInstance(RANDOM_ALGORITHM);
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return HexEncoder.toHex(salt);
    }


	private SecretKey getSecretKey(String passPhrase, String saltHex) throws Exception {
        // 1000 PBKDF2 iterations over the pass phrase and decoded salt yield 256 bits, an AES-256
        // key.
        PBEKeySpec spec = new PBEKeySpec(passPhrase.toCharArray(), HexEncoder.toByte(saltHex), PBE_ITERATION_COUNT, 256);
        SecretKey aesKey = SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(spec);
        return new SecretKeySpec(aesKey.getEncoded(), SECRET_KEY_ALGORITHM);
    }




	//decrypt

	public String decrypt(String encryptedInput){
		return new String(decrypt(encryptedInput.getBytes()));
	}

	public byte[] decrypt(byte[] encryptedInput){
		try {
			String dataString = new String(encryptedInput);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			// Hex doubles the length: the IV takes the first 32 characters, the salt the next 64,
			// and the ciphertext starts at index 96.
			int ivLength = cipher.getBlockSize()*2;
			String ivHex = dataString.substring(0, ivLength);
			String remainingString = dataString.substring(ivLength);
			String saltHex = remainingString.substring(0, SALT_LENGTH*2);
			String encryptedHexData = remainingString.substring(SALT_LENGTH*2);
			Cipher dCypher = getDecryptionCypher(ivHex, saltHex);
			// Input shorter than the header, malformed hex or bad padding all surface as
			// DecryptFailException.
			return dCypher.doFinal(HexEncoder.toByte(encryptedHexData));
		}
		catch (Exception e){
			throw new DecryptFailException(e);
		}
	}

	private Cipher getDecryptionCypher(String ivHex, String saltHex) throws Exception{
        String passPhrase = getPassPhrase();
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(passPhrase, saltHex), new IvParameterSpec(HexEncoder.toByte(ivHex)));
        return cipher;
	}


	/**
	 * Holds an initialised encryption cipher with the hex IV and salt that must precede its
	 * output; file decryption reuses it only to carry header strings.
	 */
	private class MyCipher {
		Cipher cipher;
		String salt;
		String iv;
	}

	// Falls back to the whole-file hex format when stream decryption fails
	public void decryptAndSave(String filePath, String saveToPath){
		InputStream is = null;

		try {
			is = new FileInputStream(filePath);
			// Reading the header advances the stream, so the CipherInputStream below starts
			// exactly at the ciphertext.
			MyCipher myCipher = getCipherFromInputStream(is);
			Cipher decryptionCypher = getDecryptionCypher(myCipher.iv, myCipher.salt);
			CipherInputStream cipherInputStream = new CipherInputStream(is, decryptionCypher);
			FileUtils.getInstance().saveFile(cipherInputStream, saveToPath);
			cipherInputStream.close();

		}
		catch (Exception e){
			Log.e(TAG, "", e);
			// The stream is closed before the fallback, which reads the whole file again from its
			// start.
			try{
				if(is != null)
					is.close();
				oldDecryptAndSave(filePath, saveToPath);
			}
			catch (Exception e2){
				Log.e(TAG, "", e2);
				throw new DecryptFailException(e2);
			}
		}
	}

	private MyCipher getCipherFromInputStream(InputStream is) throws Exception{
		MyCipher myCipher = new MyCipher();
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		int ivLength = cipher.getBlockSize() * 2;
		byte[] ivHexBuffer = new byte[ivLength];
		byte[] saltHexBuffer = new byte[SALT_LENGTH*2];
		// This reads the 32-character hex IV, then the 64-character hex salt, in the order
		// encryptAndSave writes them.
		is.read(ivHexBuffer, 0, ivLength);
		myCipher.iv = new String(ivHexBuffer);
		is.read(saltHexBuffer, 0, SALT_LENGTH*2);
		myCipher.salt = new String(saltHexBuffer);
		return myCipher;
	}


	// Decrypts the legacy format, then re-encrypts the source file in the stream format
	private void oldDecryptAndSave(String filePath, String saveToPath) throws Exception {
		FileUtils instance = FileUtils.getInstance();
		// After decrypting, the plaintext at saveToPath is encrypted back over filePath, so the
		// next call takes the stream path.
		instance.delete(saveToPath);
		instance.saveFile(decrypt(instance.readFile(filePath)), saveToPath);
		encryptAndSave(saveToPath, filePath);
	}
	public void encryptAndSave(String fromUnencryptedPath, String toFilePath){
		try{
			MyCipher myCipher = getEncryptionCypher();
			// The header is written and closed before reopening in append mode, so the cipher
			// stream adds only ciphertext after the 96 header bytes.
			FileOutputStream fileOutputStream = new FileOutputStream(toFilePath);
			fileOutputStream.write(myCipher.iv.getBytes());
			fileOutputStream.write(myCipher.salt.getBytes());
			fileOutputStream.flush();
			fileOutputStream.close();
			fileOutputStream = new FileOutputStream(toFilePath, true);
			CipherOutputStream cipherFileOutputStream = new CipherOutputStream(fileOutputStream, myCipher.cipher);
			cipherFileOutputStream.write(FileUtils.getInstance().readFile(fromUnencryptedPath));
			cipherFileOutputStream.flush();
			// Closing calls doFinal, which writes the last padded block; flush alone leaves it
			// out.
			cipherFileOutputStream.close();


		}catch (Exception e){
			Log.e(TAG, "", e);
			throw new EncryptFailException(e);
		}
	}


	/**
	 * Every encryption and decryption path derives its key from this single value.
	 */
	private String getPassPhrase() {
		return "PASSPHRASE_PLACEHOLDER";
	}

}

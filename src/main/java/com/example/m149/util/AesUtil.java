/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, under one fixed key and
 * IV, carrying the ciphertext as Base64 text. Both methods catch every failure and return null.
 */
package com.example.m149.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import biz.source_code.base64Coder.Base64Coder;

public class AesUtil {

    public static String encrypt(String message){
        try {
            IvParameterSpec spec = new IvParameterSpec("1234567890123456".getBytes("UTF-8"));
            SecretKeySpec secretKeySpec =
                    new SecretKeySpec("12345678901234567890312345679012".getBytes("UTF-8"), "AES");
            Cipher instance =
                    Cipher.getInstance("AES/CBC/" + "PKCS7PADDING");
            instance.init(Cipher.ENCRYPT_MODE, secretKeySpec, spec);
            // getBytes() here and new String in decrypt use the platform charset, so both sides
            // must share it. An empty message still yields one 16-byte padding block, which is 24
            // Base64 characters.
            byte[] doFinal = instance.doFinal(message.getBytes());
            return new String(Base64Coder.encode(doFinal));
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decrypt(String message) {
        try {
            IvParameterSpec spec = new IvParameterSpec("1234567890123456".getBytes("UTF-8"));
            SecretKeySpec secretKeySpec =
                    new SecretKeySpec("12345678901234567890312345679012".getBytes("UTF-8"), "AES");
            Cipher instance =
                    Cipher.getInstance("AES/CBC/" + "PKCS7PADDING");
            instance.init(Cipher.DECRYPT_MODE, secretKeySpec, spec);
            // Malformed Base64, a wrong block length and bad padding all land in the catch and
            // give null.
            byte[] doFinal = instance.doFinal(Base64Coder.decode(message));
            return new String(doFinal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

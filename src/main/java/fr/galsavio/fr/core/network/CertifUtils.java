/*
 * Static helpers that store, read and wipe a string value in a private SharedPreferences file
 * named after identifier, under the key passed as prefs, plus a byte-for-byte file copy within one
 * directory. saveSecureCertif writes with commit, and getSavedSecureCertif reads the same file and
 * key back. It returns null when nothing is stored or when no context is given. Both
 * deleteSecureCertif overloads clear every key in the named file, not just one. Each method does
 * nothing, or returns null, when context is null.
 */
package fr.galsavio.fr.core.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import fr.galsavio.fr.utils.Splunk;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CertifUtils {

    public static void saveSecureCertif(String challenge, String identifier, String prefs, Context context){
        Log.v("CertifUtils","saveSecureCertif");
        if(null != context){
            Log.v("CertifUtils","saveSecureCertif identifier : "+identifier);
            Log.v("CertifUtils","saveSecureCertif compart : "+prefs);
            Log.v("CertifUtils","saveSecureCertif installationID");
            // Concatenating with "" turns a null identifier into the file name "null", so a save
            // and a later read still use the same file.
            SharedPreferences prefss = context.getSharedPreferences(""+identifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefss.edit();
            editor.putString(prefs, challenge);
            // commit writes synchronously, so the value is persisted before this method returns.
            editor.commit();
        }
    }

    public static String getSavedSecureCertif(String identifier,String prefs, Context context){
        Log.v("CertifUtils","getSavedSecureCertif");
        if(null != context){
            Log.v("CertifUtils","getSavedSecureCertif identifier : "+identifier);
            Log.v("CertifUtils","getSavedSecureCertif compart : "+prefs);
            SharedPreferences preference = context.getSharedPreferences(""+identifier, Context.MODE_PRIVATE);
            if(null != preference){
                // A missing key yields null.
                String challenge = preference.getString(prefs,null);
                Log.v("CertifUtils","getSavedSecureCertif challenge");
                return challenge;
            }else{
                return null;
            }
        }else {
            return null;
        }
    }

    public static void deleteSecureCertif(String identifier,String prefs, Context context){
        Log.v("CertifUtils","1 deleteSecureCertif");
        if(null != context){
            Log.v("CertifUtils","getSavedSecureCertif identifier : "+identifier);
            Log.v("CertifUtils","getSavedSecureCertif compart : "+prefs);
            SharedPreferences preference = context.getSharedPreferences(""+identifier, Context.MODE_PRIVATE);
            if(null != preference){
                preference.getString(prefs,null);
                SharedPreferences.Editor editor = preference.edit();
                // Clears the whole file, so every key saved under this identifier is removed,
                // whatever prefs names.
                editor.clear();
                editor.commit();
            }
        }
    }

    public static void deleteSecureCertif(String identifier, Context context){
        Log.v("CertifUtils","2 deleteSecureCertif");
        if(null != context){
            Log.v("CertifUtils","getSavedSecureCertif identifier : "+identifier);
            SharedPreferences preference = context.getSharedPreferences(""+identifier, Context.MODE_PRIVATE);
            if(null != preference){
                preference.getString("passwordSecure",null);
                SharedPreferences.Editor editor = preference.edit();
                // Same effect as the three-argument overload: all keys in the file are removed.
                editor.clear();
                editor.commit();
            }
        }
    }


    /**
     * Paths are joined by plain concatenation, so inputPath must end with a separator. For
     * example, ("/data/x/", "a", "b") copies /data/x/a to /data/x/b, and an existing target is
     * overwritten.
     */
    public static void copyFile(String inputPath, String oldfileName, String newFileName) {
        InputStream in = null;
        OutputStream out = null;

        try {

            Log.d("CertifUtils", "[copyFile] inputPath : " + inputPath);
            Log.d("CertifUtils", "[copyFile] oldfileName : " + oldfileName);
            Log.d("CertifUtils", "[copyFile] newFileName : " + newFileName);
            in = new FileInputStream(inputPath + oldfileName);
            out = new FileOutputStream(inputPath + newFileName);

            // Copies in 1024-byte chunks and writes only as many bytes as each read returned.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;
            Log.d("CertifUtils","[copyFile] COPY FINI");

        } catch (FileNotFoundException e) {

           // Failures are reported to Splunk.log with the three arguments, and the method returns
           // normally without rethrowing.
           Splunk.log("CertifUtils-copyFile","oldfileName=="+oldfileName, "newFileName=="+newFileName, "inputPath=="+inputPath, e);
        } catch (Exception e) {
            Splunk.log("CertifUtils-copyFile","oldfileName=="+oldfileName, "newFileName=="+newFileName, "inputPath=="+inputPath, e);
            Log.v("CertifUtils","[copyFile] Exception");

        }
    }

}

/*
 * Builds an ACTION_SEND intent with a subject, body text and an optional file, then opens the
 * system chooser so the user can pick the app that receives it.
 */
package com.telsalio.sharedata;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

public class NativeShare
{
    public void shareData(String body, String subject, String filePath, String mimeType, String chooserText, final Context context)
    {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        // TextUtils.isEmpty treats null as empty, so a null or blank mimeType falls back to
        // text/plain.
        if(!TextUtils.isEmpty(mimeType))
        {
            intent.setType(mimeType);
        }
        else
        {
            intent.setType("text/plain");
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        // Only a non-empty path attaches a file; otherwise the share carries text alone.
        if (filePath != null && !TextUtils.isEmpty(filePath))
        {
            Uri screenshotUri;

            // chooserText also serves as the FileProvider authority
            if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                screenshotUri = FileProvider.getUriForFile(context, chooserText, new File(filePath));
            } else {
                // Below API 23 a plain file URI is passed instead of a content URI.
                screenshotUri = Uri.fromFile(new File(filePath));
            }

            // With a file attached, a given mimeType replaces the text/plain default; else it stays.
            if(!TextUtils.isEmpty(mimeType))
            {
                intent.setType(mimeType);
            }
            intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            // Lets the receiving app read the attached URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The chooser title is the same chooserText that served as the authority above.
        final Intent chooser = Intent.createChooser(intent, chooserText);
        context.startActivity(chooser);
    }
}

/*
 * Uploads a student avatar image from the app cache directory to a server URL as a multipart PUT,
 * off the main thread. onPreExecute shows a toast and a progress indicator on the fragment.
 * doInBackground finds the cached file named by the Uri, sends it under the form field
 * student[avatar] and records whether it succeeded. onPostExecute hides the progress and, on
 * success, clears the activity's profile and replaces the fragment with a new profile screen.
 */
package dk.prirebex.api.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import dk.prirebex.R;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.fragments.main.profile.ProfileFragment;
import dk.prirebex.ui.fragments.main.profile.ProfileParentFragment;

import java.io.File;

/**
 * Students ID photo uploaded  through http request.
 */
public class UploadAvatarTask extends AsyncTask<Void, Void, Void> {

    private String uploadUrl;
    private Context context;
    private HttpRequest request;
    private Uri uri;
    private ProfileParentFragment studentIdFragment;
    private boolean isRequestSucceed = false;

    public UploadAvatarTask(String url, Uri uri, Context context, ProfileParentFragment fragment) {
        uploadUrl = url;
        // The context comes from the application singleton rather than the argument, so the toasts
        // do not depend on the fragment's activity still being alive.
        this.context = PrirebexApplication.get();
        this.uri = uri;
        this.studentIdFragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        File cacheDir = new File(context.getCacheDir().getPath());
        // A cached file is chosen when its absolute path occurs as a substring of the Uri text,
        // e.g. a Uri ending in /cache/temp.png matches the file /.../cache/temp.png; if several
        // files match, request holds the one built for the last match.
        for (File child : cacheDir.listFiles()) {
            if (uri.toString().contains(child.getAbsolutePath())) {
                request = HttpRequest.put(uploadUrl)
                        .part("student[avatar]", child.getName(), "application/octet-stream", child);
            }
        }
        // No matching cached file or a failed request leaves the upload marked as unsuccessful
        try {
            // In this HTTP library ok() reads the response code and is true only for 200, so any
            // other status counts as a failure.
            isRequestSucceed = request != null && request.ok();
        } catch (HttpRequest.HttpRequestException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Toast.makeText(context, context.getResources().getText(R.string.profile_avatar_uploading), Toast.LENGTH_SHORT).show();
        if(studentIdFragment != null && studentIdFragment.getActivity() != null){
            studentIdFragment.showProgress(context.getString(R.string.progress_loading_data));
        }


    }

    @Override
    protected void onPostExecute(Void aVoid) {
        studentIdFragment.hideProgress();

        try{
            // A failed upload only hides the progress and shows no message. The ID card is reloaded
            // only while the fragment is still attached to an activity, as in onPreExecute.
            if (isRequestSucceed) {
                if (studentIdFragment.getActivity() != null) {
                    // On success the steps run in order: reset the activity's profile to null, pop
                    // the current back-stack entry, then show a new ProfileFragment.
                    studentIdFragment.getMainActivity().setProfile(null);
                    studentIdFragment.popBackStack();
                    studentIdFragment.changeFragmetn(ProfileFragment.newInstance(), false);
                }
                Toast.makeText(context, context.getResources().getText(R.string.profile_avatar_uploaded), Toast.LENGTH_SHORT).show();

            }
        } catch (HttpRequest.HttpRequestException ex){
            ex.printStackTrace();
        }

    }
}

/*
 * Fragment with no view. onCreate requests the permissions named in its arguments, and any result,
 * whatever it is, removes the fragment.
 */
package ads.sdk.mediation.core.ui;

import android.app.Fragment;
import android.os.Bundle;

import com.mellero.unity.ads.AdsManager;

/** Headless fragment that asks for the permissions in its "PermissionNames" argument and then removes itself. */
public class PermissionFragment extends Fragment
{
    private static final int REQUEST_CODE = 1;

    public AdsManager.PermissionCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments must hold a PermissionNames string array before the fragment is added.
        requestPermissions(getArguments().getStringArray("PermissionNames"), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The grants and the request code are ignored; only the removal happens.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}

/*
 * Sends the user from this launcher screen to the host app's main activity once consent and tester
 * identity are settled. Each resume either shows the welcome notice or calls resolveAccount. That
 * method picks one of three paths: verify hashed device emails with the server, reuse a stored
 * tester id, or run an anonymous flow that may create a tester from a chosen account. The server
 * callbacks store the returned tester id and secret in the session asset and reload it.
 * uploadEventsAndProceed then sends pending events when online, and launchMainActivity starts the
 * class named in manifest meta-data.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.SdkConstants;
import com.lanviza.SessionAsset;
import com.lanviza.UiStrings;
import com.lanviza.h.ExpireInfo;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.internal.Bootstrap;
import com.lanviza.net.ApiClient;
import com.lanviza.net.NetworkState;
import com.lanviza.n.PendingEventStore;
import com.lanviza.q.AccountHelper;
import com.lanviza.q.DialogUtils;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Works as the launcher entry. A non-null progressDialog marks a tester creation in flight, and
 * onResume reads that marker to avoid restarting the flow.
 */
public class WelcomeActivity extends Activity {

	/**
	 * Body of the welcome dialog. "Yes" records consent, while "No" or cancelling ends the
	 * process.
	 */
	private final static String privacyMessage = "This application is used for testing purposes only and its use is monitored. "
			+ "Please read Bluebird's full privacy policy at http://bluebird.example/tester-tos-privacy.\n\nDid you read the privacy policy"
			+ " and would like to participate in the testing?";

	/**
	 * Title of the welcome dialog.
	 */
	private final static String noticeTitle = "NOTICE";

	/**
	 * Base64 image data that loadIcon decodes when the screen density is DENSITY_HIGH or above.
	 */
	private static final String largeIconBase64 = "iVBORw0KGgoAAAANSUhEUgAAAHgAAAB4CAIAAAC2BqGFAAAACXBIWXMAAAAAAAAAAAHqZRakAAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAACoNJREFUeAHtnctPG1cXwDF+gDF2MNgQXgbj8MZGBPiiiLaQZhEpVRefEinLrLLI7ltU6qJ/SXbdVkJJF22iJEDCG/IBERgwLwMxYGMGg/EbbEMPscTHB6nt8fieO6GDomjsOfeec373+M6d+xR9+PAhQ/gjTyCTvApBwykBATRSHAigBdCJCITD0f39/URSfLkv4YshbOw4OjpaXl622Ww7OzuPHz+OJQXuUqmYTTaosnwHvbe3Nzc3t7u7q1QqdTpdSUmJ3+/v6+uDL71e76NHj4CWz+ebnp4uLCysrq5GhcdGGe9ALy4ujoyMgAvAMRwOHx4eut3uQCAgk2UrlYqcnJxIJGK3b2dkHItEoqGhoY2NDYZh4P+nT5+ycRxbVkS9HR0KhdY+/12/fr2/v39lZSU1BlKp/Kef/iMSZeblqRUKeWqZkEtFGbTD4ZicnHzz5k00evLZyWNurmZKJFkdHd9UVVXp9eXwC5DJZNwyTFtqaqDh2WU2T8Nvf2VlNRoNp82hjAyxWCqRyOvqqnUVhrZWo0aTn8bMU86KDmh4oL148QIeaB6PD2rblK2Pk1AkkiiUBdWG+pq6yvbWJrmccmWCDRoQ9/b2vn8/cHgYjIMpvbdMpm/v3ftWpyvOzKT2goaqGBoMw8PDPT09mJShzCyWif7+EbudOTmJPQnSW45J5YYK2mKxjI19iEajSZmWPqFwOGg2TwyNjPv9eD+jC+bjgR4bG+vu7nY6HRcswPkYDPoWFha2HHS0g48YLywQRy9f/gENDKg6cLB+UQvj/DQ2NmXQV0gkGF5fsIF4REO/xOBg/+joKF3KMbfXrFbrmu0CApyPxEFDvQyxDG/SOP7E1wLv6lMTMz5fIL4YibtkQX/6ZHv+/DmvOjOXl+fnFxa9Xj8JmnHyJFJbRSLR9fU16EWZmJhCbsnFcTV2y+nc6n3bV6gphBf0hMJpFCAS0YGAf3BwcHh4lG+UY+DcHjf0viK3qYmAVqlUzc3NcnlOGiMijVn5vR77tgM6W9KYZ8KsiIAGrcenf+nsKkroSfICJycRxulCfj4TAe10Og8ODvDfAJNnvWm3u1x7yctzlyTyMHz27NnREXBG/W2yYrFtX11aslZWlrNKxUWYSERnZ2fv7+8iP23YUnA6d9km4SJPBHRTUxMXm3DSIjeliYA2mUw4sLhocTI7Ho+XSw6s0hIBDePWrIygIry7s475ykoENAz+U2HHVmkggNc9TQQ0zHdh6zMVeWjqo+klAhpmaqE5wE3RVw6am/NXMzWRiL6aqLh5RQQ0zEbkZtUVTE0E9O3bt4W1BBeChQhosVjMw2mGFzxH/kgENEwt1Gg0yJ6koA5ad2gtPCKgoVOprKwsBc+Rk4yOjn/doBUKhcFggAoEGRxbddvbdoeDYZsqNXkiEQ2m5ObmwoBWajahpdrb88xZUpz3ztZIUqBhRUlxcTFba5Dlj49DoYAbp9+cFGiwHscBLmUDY0B+fyASwXgRJwIaEMOaH4tlkQsFnLSBgA9WIiHoIgIaTLfb7YSm8qcRCjyu5XKlSJTGLP82KyKgIaJhbuPf6uTNDZlMUVJSnpuLMWWJCGjekExgiFKZXaEvw1lvQQS0SCTOyspK4CUPbpdXNJaXFuEYQgQ0dHR87sAjknkauahUSrSFiKRYgAO8nXt3VlQF6ryza9IXpEDD6nidrpS09RzzLy0t5JhD8slJgYaF3bBOGBaxJm8KmiSs9YSF4zfbuvR6vAEKUqCBmtFo4sny4PNFeLqiVqG92dbR9d2/MPf3IAi6okLX1tZ23kk+XAPl2vq6+/fvGAwVmPYQBA1udHbeobLWLA7BsrLyB/++p8nHewzGjCELGtp5nZ2dvBo/lMmyrl1TxikJQrfIggaju7q6Ghrq+BPXYjGd5eBEJqKfDwq1Wv3w4UPYV2ZzcxM6QILB4Orqutd7cF7mn3BNHDTsfFRUVKTVagExdDZBF/Dr169hiSet9QAnJyiddZdihzjomEbouIGBxNg1DL7AayOsgr9kDMYXaKOxF5whXkdf0Acfy8tht6Pcy99f7W8ogIYBcrVaSwWrXE5tfyUKoAFxS4uRCmipVPHgwX0qqumALihQU/EWlGo02K8qMU/pgNbr9fj9TbBHG4xI0CpgOqBhc7QffvgRutAw3YYRwrt3OzA1ntdFBzRYYDI1QY153hSE64YGarvEUgPNqw4QhDKmCBrBOx6pEEAjFYYA+qqD3tmhsOiTitJYSdKJaIvF+ttvf0SjqNPGQB0oBdVIMfz/apB6784rnZ62vHw5EAgw4TDqnmiHh57j4+jvv/dAt3hzc/15kxCusUHPL6z8+erdLrOBTDmGEpQyzPqfr6LSLGlD3Q0EvmcqUKsO2DXTsWVnGBsE15kFyBegGgwAM5C38EQFzTD7PT0jx1S3goVyBQPADDAGs4xRQYNjkUgQ/mF6eFkXFRtQQXd3v7rsNq1vkI0RP3nyhLSrsH+0y+X+9dfuzc0Nv58XW3mEw4FQ6HhhYQ1mYsJ4pkxGfI4g8cMUJidnbTb7+PhkNBoKBCi8pMQJo5wcjVicfetWK5wN1draFEeS+y1SzTuYXDAzY4EHzsjIVDC4H40G0nvYCnfPIQcoeBh/GBh4L5erHQ6nVqs2meoJHSRCBDRsO26xrI6Pj3k8+7ARKA8Rn5UT2BaNwu6egbdvnSqVGiKjvr7KYNCfCaTrIm1VB+wZHQoFp82Wyf+atxx2n4fasQUc0eSqikuLS1rbjc3G+uxsuUSSntEvrhENk49gVSEcEDRnWfK4XbOzs7TOpeDI9yw5hMiix+F2252OLVVeQWN9jUqVC6fOwZSrM5kULjhFtMu1v7hshRMKGMa5vr5J5a06BZ+TTwKDbZWVZVptkd5gqK02cBm8TxE0BLJ5bml89KPVCmcT+KEiTt76r04SFgnAok+DwXTrdouxsSa10GYN+uDAazbPz81ZFxd5t38/6SLMypLX1t5sbDQYjQ1sJ1mzqKNheqDH4+nrGx4bG/X7UTsKSBNMMn84smBmZthqnYcBhO+/74ANSZJfdZsU6NNeN8fu2trGyoplft4SDFLre0uSCFExCLKRkSG323XjRj0cT1lcrElmmn2CqgM2/t3ZYQaGpvZ2d5zMRtAfuNrVcfIlBBW3XJFTpC3P1xR+983NwkItrMONk/zLoOFU3b09t3Xt08dJ88KS+TjCi3OB4rhB91amJKuuxtjSaoSDuPLz86TSL/ScXATt84Wc0DG+vjEx8ZFhHP/Muji1YlMo1FptcVtbi66yHJY45OZmn8/nf3U09LGtrtpmZy2r64veA7/X6zovJ1wnJABBCf9cLqfymqKqsrapqb6qSne20eJpRENzwmZzwMFo7971Hni9QkWRkGlCAahMrimVd+7chVn3sSNYRT///AskW1hasG/aEqYXBNgSKCnT1dXUQSpRe3s728SCfAoEUIeyUrDvyiQRQCMVpQBaAI1EAEmNENECaCQCSGqEiBZAIxFAUiNEtAAaiQCSGiGiBdBIBJDUCBEtgEYigKRGiGgBNBIBJDVCRAugkQggqREiWgCNRABJjRDRAmgkAkhq/gLgXxpiZcAabQAAAABJRU5ErkJggg==";
	/**
	 * Base64 image data that loadIcon decodes for screens below DENSITY_HIGH.
	 */
	private static final String smallIconBase64 = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAAAAlwSFlzAAALEwAACxMBAJqcGAAABE9JREFUWAntVltPG1cQ/tZe24CNbxDAmNCWIqS2b7kQlMpNUBVUtW+t+kJ+WYrkRBX/AEGaVFWhlRABpRIPqdJUoSSWguy1wV4uwtft+Y45VqKsd5eql5eOBGt75/KdmTnfjLa5uWnBo1iWBU3T4Pf74fP5pBW/t1otNBp18YT4XfPora2me9FmYAYMhUKo1WowTROVSkWCyefzGBkZwdjYmNSp1arCpXcQrgAYnCemrK+vY2trC7u7uzg4OJAAqtUq4vE4MplPcHV6Gu++My4zQjsvojmVgE4CgQBOTk6wuLiIlZX76OkJIRKJdEAxM41GQwLS9RDmb9/GF59/BssS9fAg7ULaKDK4rus4Pj7GwsIClpeXRZrTGBgYkL+z9qr+zBDLEI9H8M2dO3j27HcEg0G0PGShKwA65cmz2SzW1lYxPj6Oer0uT0tw6o/Y+Znv/H5dgvjuwQOcnlbhP2tUm/N1frIFQIcEkMvlRPCfMDqals3XseryodlsIhyO4NcnT2AYRZkp+nISWwA0YHqPjo5kLd2cqAAK+P5+CYVCXt4KN1tHACrlKoCXJ4E3mw0cHppe1NEVAK3Z4SQZOj2vsIRe7LoCYOB0Oo3h4WHZYF6cKZAEXi5XPIF3BBAOh5FMJmXnK+duT9a8r68XT5/+BpIUwThJ17c0JOUahiHJyK2ZXg/SbLbEdUzIm+Rm1xUAS9Df3y9pls7dTqIAUK9QKGJycrJNRpxQDmILgPUmvZL1MpkMBF1LsnHrAzZeuXyAL7/6GleuXBLc4V4Cx2HELMzOzsrgHELFojO5cBSXyyY++vADJBJxySNumbPNADOmshCNRjE/P4/r1z8W/VDoDCG7rJL0fL725CQrepGuAGhMEHTEHWBqakpMwai8WnaO27oNxGIJXLw45qlk9OMIgAp0zNGaSqUwODiEugCjaXZm7b5JJhOyd1g+L2Ln6Q07XiMGfPEiJ7cgPcC2sRsw7fHNTenly9wZcDu9N9x3zwAD8xS9vb2CDw5x9963wmlTgrG72woodahrmkfSlj7s9BWMtzKglIPBgNwB83kDS0v3UTReCYd9XXuADhVg6i4trYC23CPpi6J8yy9n/zormXrJTaYuOGDv1R4eP/4FDx/+IK7f3vnqKsioVCqJnklhbu5TXL58CanRFAJiw2JDU9hb8rmxsWH5/T5Bt0GJ8PnzHRH0e4jfxZ5XwtDQBXGC0LnmAR1znSMRFQqG4IQBzMzM4NbcLUy+PyGD1+s1ccPEpN3e3ra4Pu3s/CEYbwurqz+KZtsX6C9IJ2RElR0J+Rz/eEoCoY9i0RBXNImbN2cxPX0VExPvyQVXy2bvWmtrP+PRow2B+FQEHpRkQ6O/UwiEnEI2DQZ7cO3aDG7cyEATQ8MKiKsVjcbkwKHSXz2xG2BmhPOCzWqaFbFnNKDzxBQG5ot/UngwldlYLC5D6Qz8X4iK+xYP/Ntg/gfwJ/muJoaHg9WOAAAAAElFTkSuQmCC";

	/**
	 * Session flag read by isTosAccepted. When it is set, onResume skips the welcome dialog.
	 */
	private static final String noTosKey = "no-tos";
	/**
	 * Session flag that lets an anonymous build go straight to event upload and launch, with no
	 * account selection or tester creation.
	 */
	private static final String anonymousKey = "anonymous";
	/**
	 * Logged each time resolveAccount takes the path with no verification and no stored tester.
	 */
	private static final String anonymousBuildMessage = "This is an anonymous build, checking accounts";

	/**
	 * On a match the tester is stored and the app goes on. With no match, the server message and
	 * the device emails are shown in an exit dialog. A failed request also ends on an exit dialog.
	 */
	private ResponseCallback verifyTesterCallback = new ResponseCallback() {
		// Runs for a verifyTester response that reached the server. Every outcome other than a
		// match ends in showExitDialog.
		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			Log.v(SdkConstants.TAG, "verifyTester returned " + response);
			try {
				JSONObject json = new JSONObject(response);
				// A missing testerId field reads as -1, so a response without it is treated as "no
				// match".
				int testerId = json.optInt("testerId", -1);
				// optString yields an empty string when the field is absent. The secret is only
				// used when testerId is present.
				String secret = json.optString("secret");
				if (testerId != -1) {
					// The store comes before the reload, so the reloaded session asset already
					// holds the tester when events are uploaded and the main activity starts.
					Bootstrap.getInstance().getSessionAsset().setTester(testerId, secret);
					Bootstrap.getInstance().reloadSessionAsset(WelcomeActivity.this);
					uploadEventsAndProceed();
					return;
				}
				// getString throws when "message" is absent. A response with neither testerId nor
				// message therefore lands in the catch and shows the generic exit message.
				String message = json.getString("message");
				List appEmails = AccountHelper.getEmailsForType(WelcomeActivity.this, "com.lanviza.app");
				// An empty list from the app-type lookup falls back to all accounts, as in
				// verifyTesterWithEmails. Both paths pick the same accounts for the hashes sent and
				// the emails shown.
				List emails = appEmails.isEmpty() ? AccountHelper.getEmailsForType(WelcomeActivity.this, null) : appEmails;
				// For example, message "Not listed" with accounts a@x and b@y builds "Not
				// listed\nEmails on device: \n\t* a@x\n\t* b@y\n".
				String errorMessage = message + "\nEmails on device: \n";
				Iterator it = emails.iterator();
				while (it.hasNext()) {
					errorMessage = errorMessage + "\t* " + ((String) it.next()) + "\n";
				}
				Log.i(SdkConstants.TAG, "verifyTester response with error message " + errorMessage);
				showExitDialog(errorMessage);
			} catch (Exception e) {
				// This catch covers JSON parse errors and anything thrown by the session or
				// account calls above.
				Log.e(SdkConstants.TAG, "Something died", e);
				showExitDialog(UiStrings.GENERIC_ERROR_MESSAGE);
			}
		}

		@Override
		public void onFailure(Throwable th, String response) {
			super.onFailure(th, response);
			Log.e(SdkConstants.TAG, "verifyTester failed with " + response, th);
			// Only a ConnectException picks the connection message; any other failure shows the
			// generic one.
			showExitDialog(th instanceof ConnectException ? UiStrings.CONNECTION_ERROR_MESSAGE : UiStrings.GENERIC_ERROR_MESSAGE);
		}
	};

	/**
	 * Handles the createTester request from startTesterCreation. Unlike verification, its errors
	 * offer "Continue", which goes on through uploadEventsAndProceed without a tester.
	 */
	private ResponseCallback createTesterCallback = new ResponseCallback() {
		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			// Dismissing first sets progressDialog back to null, so a later onResume may run the
			// flow again.
			WelcomeActivity.this.dismissProgress();
			Log.v(SdkConstants.TAG, "createTester returned " + response);
			try {
				JSONObject json = new JSONObject(response);
				// getInt and getString throw on missing fields. That sends the user to the
				// continue dialog instead of storing a partial tester.
				int testerId = json.getInt("testerId");
				String secret = json.getString("secret");
				Bootstrap.getInstance().getSessionAsset().setTester(testerId, secret);
				Bootstrap.getInstance().reloadSessionAsset(WelcomeActivity.this);
				uploadEventsAndProceed();
			} catch (Exception e) {
				Log.e(SdkConstants.TAG, "Something died", e);
				showContinueDialog(UiStrings.GENERIC_ERROR_MESSAGE);
			}
		}

		@Override
		public void onFailure(Throwable th, String response) {
			super.onFailure(th, response);
			// Clears the in-flight marker on failure too, so onResume is not blocked for good.
			dismissProgress();
			Log.e(SdkConstants.TAG, "createTester failed with " + response, th);
			String errorMessage = UiStrings.GENERIC_ERROR_MESSAGE;
			if (th instanceof ConnectException) {
				errorMessage = UiStrings.CONNECTION_ERROR_MESSAGE;
			}
			showContinueDialog(errorMessage);
		}
	};

	/**
	 * Set by startTesterCreation and cleared by dismissProgress. onResume only starts the flow
	 * while this is null.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Persists consent before resolveAccount, so later resumes find the preference and skip the
	 * welcome dialog.
	 */
	private DialogInterface.OnClickListener acceptClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			markTosAccepted();
			DialogUtils.dismiss(dialogInterface);
			resolveAccount();
		}
	};

	private DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// Ends the whole process rather than only finishing this activity.
			System.exit(0);
		}
	};

	private DialogInterface.OnCancelListener exitCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
			// Pressing back on the cancelable welcome dialog counts as a refusal, the same as
			// "No".
			System.exit(0);
		}
	};

	/**
	 * Every branch ends in launchMainActivity. Pending events are uploaded only when a network is
	 * connected and the store reports a non-zero count.
	 */
	private void uploadEventsAndProceed() {
		if (NetworkState.isAnyConnected()) {
			PendingEventStore eventStore = new PendingEventStore(this, Bootstrap.APP_STATE_PROVIDER);
			// The pending count is read once for this log and again for the zero check below.
			Log.v(SdkConstants.TAG, "There are " + eventStore.getPendingCount() + " files waiting to be uploaded");
			if (eventStore.getPendingCount() == 0) {
				Log.v(SdkConstants.TAG, "No anonymous events waiting");
				launchMainActivity();
				return;
			}
			eventStore.upload();
			launchMainActivity();
			return;
		}
		Log.v(SdkConstants.TAG, "Not connected to network, skipping event upload");
		launchMainActivity();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Bootstrap is initialized before anything here or in onResume reads the session asset or
		// options.
		Bootstrap.getInstance().initialize(this);
		// A launcher MAIN intent reaching an activity that is not the task root means the app's
		// task already exists. Finishing here brings that task forward instead of running the flow
		// a second time.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory("android.intent.category.LAUNCHER") && action != null && action.equals("android.intent.action.MAIN")) {
				Log.w(SdkConstants.TAG, "isTaskRoot returned false, finishing early");
				finish();
				return;
			}
		}
		// With an "expire" extra, ExpireInfo applies itself to this activity. onResume checks the
		// same extra and skips the consent and account flow.
		if (getIntent().hasExtra("expire")) {
			((ExpireInfo) getIntent().getSerializableExtra("expire")).apply(this);
		}
	}

	private boolean isTosAccepted() {
		// True when the session carries the noTosKey flag.
		return Bootstrap.getInstance().getSessionAsset().hasFlag(noTosKey);
	}

	private boolean isTesterVerificationEnabled() {
		// When this option is on, resolveAccount always verifies with the server, even if a tester
		// id is already stored.
		return Bootstrap.getInstance().getOptions().isTesterVerificationEnabled();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so the flow starts again each time the activity comes back to
		// the foreground until it finishes, except while a tester is being created. Either the
		// session flag or the stored preference counts as consent.
		if (!getIntent().hasExtra("expire") && this.progressDialog == null) {
			if (isTosAccepted() || getPreferences(Context.MODE_PRIVATE).getBoolean(UiStrings.TOS_ACCEPTED_PREF_KEY, false)) {
				resolveAccount();
			} else {
				showWelcomeDialog();
			}
		}
	}

	/**
	 * Shows a non-cancelable dialog whose "Continue" goes on without a tester. runOnUiThread lets
	 * callers on any thread use it, and the isFinishing check happens when the posted runnable
	 * executes.
	 */
	private void showContinueDialog(String message) {
		AlertDialog.Builder builder = DialogUtils.createBuilder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				DialogUtils.dismiss(dialogInterface);
				uploadEventsAndProceed();
			}
		});
		final AlertDialog dialog = builder.create();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					dialog.show();
				}
			}
		});
	}

	private void showExitDialog(String message) {
		AlertDialog.Builder builder = DialogUtils.createBuilder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		// "Exit" only finishes this activity, unlike the welcome dialog's "No", which kills the
		// process.
		builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				DialogUtils.dismiss(dialogInterface);
				finish();
			}
		});
		final AlertDialog dialog = builder.create();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Nulling the field matters beyond the dismissal: onResume reads it to decide whether to
	 * restart the flow.
	 */
	private void dismissProgress() {
		DialogUtils.dismiss(this.progressDialog);
		this.progressDialog = null;
	}

	/**
	 * Sends the comma-joined hashes of the app-type accounts, or of all accounts when there are
	 * none. With no accounts at all, hashedEmails is an empty string.
	 */
	private void verifyTesterWithEmails() {
		List emails = AccountHelper.getEmailsForType(this, "com.lanviza.app");
		if (emails.isEmpty()) {
			emails = AccountHelper.getEmailsForType(this, null);
		}
		SessionAsset sessionAsset = Bootstrap.getInstance().getSessionAsset();
		ApiClient apiClient = new ApiClient(sessionAsset.getEndpoint());
		String hashedEmails = hashEmails(emails);
		String buildId = String.valueOf(sessionAsset.getBuildId());
		String projectId = String.valueOf(sessionAsset.getProjectId());
		RequestParams requestParams = new RequestParams();
		requestParams.put("hashedEmails", hashedEmails);
		requestParams.put("projectId", projectId);
		requestParams.put("buildId", buildId);
		apiClient.verifyTester(requestParams, this.verifyTesterCallback);
	}

	/**
	 * Only reached from the anonymous branch of resolveAccount, where the tester id is at most 0.
	 * For example, tester 0, project 12, build 34 and suffix "ab" give the token "0-12-34-ab".
	 */
	private void createTester(String email) {
		SessionAsset sessionAsset = Bootstrap.getInstance().getSessionAsset();
		ApiClient apiClient = new ApiClient(sessionAsset.getEndpoint());
		String token = sessionAsset.getTesterId() + "-" + sessionAsset.getProjectId() + "-" + sessionAsset.getBuildId() + "-" + sessionAsset.getTokenSuffix();
		RequestParams requestParams = new RequestParams();
		requestParams.put("email", email);
		requestParams.put("token", token);
		apiClient.createTester(requestParams, this.createTesterCallback);
	}

	/**
	 * The field is set even when the activity is finishing and the dialog is not shown. onResume
	 * still sees it as in flight until a callback clears it.
	 */
	private void startTesterCreation(String email) {
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setMax(0);
		this.progressDialog.setIcon(loadIcon());
		this.progressDialog.setMessage("Please Wait..");
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setIndeterminate(true);
		if (!isFinishing()) {
			this.progressDialog.show();
		}
		// The request goes out after the spinner is set up. createTesterCallback dismisses the
		// spinner on either outcome.
		createTester(email);
	}

	/**
	 * Lowercases each email before hashing and keeps list order. For example, ["A@x","b@y"]
	 * becomes md5Hex("a@x") + "," + md5Hex("b@y"), and an empty list gives "".
	 */
	private String hashEmails(List list) {
		String result = "";
		if (list.size() > 0) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(md5Hex(((String) list.get(0)).toLowerCase()));
			for (int i = 1; i < list.size(); i++) {
				stringBuilder.append(",");
				stringBuilder.append(md5Hex(((String) list.get(i)).toLowerCase()));
			}
			result = stringBuilder.toString();
		}
		return result;
	}

	/**
	 * Returns 32 lowercase hex digits. For a byte 0x0A, (10 | 256) is 266, written "10a", and
	 * substring(1, 3) keeps "0a". getBytes uses the platform default charset. Any error yields "",
	 * which hashEmails still joins into its list.
	 */
	private String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// setting bit 8 keeps the leading zero of small byte values
				stringBuffer.append(Integer.toHexString((digest[i] & 255) | 256).substring(1, 3));
			}
			return stringBuffer.toString();
		} catch (Throwable th) {
			Log.e(SdkConstants.TAG, "md5 Exception " + th.getMessage());
			return "";
		}
	}

	/**
	 * The checks run in a fixed order: the verification option first, then a stored tester id
	 * above 0, then the anonymous flag, then the number of accounts on the device.
	 */
	private void resolveAccount() {
		SessionAsset sessionAsset = Bootstrap.getInstance().getSessionAsset();
		if (isTesterVerificationEnabled()) {
			verifyTesterWithEmails();
		} else if (sessionAsset.getTesterId() > 0) {
			uploadEventsAndProceed();
		} else {
			Log.v(SdkConstants.TAG, anonymousBuildMessage);
			if (sessionAsset.hasFlag(anonymousKey)) {
				uploadEventsAndProceed();
				return;
			}
			// This path lists every account through getAllEmails, without the app-type lookup used
			// by verification.
			final List accounts = AccountHelper.getAllEmails(this);
			// A single account is used for tester creation without asking the user.
			if (accounts.size() == 1) {
				Log.d(SdkConstants.TAG, UiStrings.SINGLE_ACCOUNT_MESSAGE);
				startTesterCreation((String) accounts.get(0));
			} else if (accounts.size() == 0) {
				// No accounts means the session goes on anonymously, with no tester created.
				Log.d(SdkConstants.TAG, "No accounts available on the device, continuing as an anonymous session");
				uploadEventsAndProceed();
			} else {
				AlertDialog.Builder builder = DialogUtils.createBuilder(this);
				builder.setTitle(UiStrings.SELECT_ACCOUNT_TITLE);
				builder.setCancelable(false);
				final ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.select_dialog_item);
				for (String account : (List<String>) accounts) {
					arrayAdapter.add(account);
				}
				// The "add account" entry is appended only when some activity resolves the
				// add-account settings intent. It always sits after the last account.
				if (Bootstrap.getInstance().resolveIntentActivities(this, new Intent("android.settings.ADD_ACCOUNT_SETTINGS")).size() > 0) {
					arrayAdapter.add(UiStrings.ADD_ACCOUNT_LABEL);
				}
				builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// entries past the account list are the "add account" item
						if (i >= accounts.size()) {
							// The picker closes after settings open. When the user returns,
							// onResume runs resolveAccount again with progressDialog still null
							// and lists the accounts afresh.
							openAddAccountSettings();
						} else {
							String email = (String) arrayAdapter.getItem(i);
							Log.v(SdkConstants.TAG, "You have selected email " + email);
							startTesterCreation(email);
						}
						DialogUtils.dismiss(dialogInterface);
					}
				});
				if (!isFinishing()) {
					builder.show();
				}
			}
		}
	}

	private void markTosAccepted() {
		// getPreferences is private to this activity, and commit writes synchronously before
		// resolveAccount runs.
		SharedPreferences.Editor edit = getPreferences(Context.MODE_PRIVATE).edit();
		edit.putBoolean(UiStrings.TOS_ACCEPTED_PREF_KEY, true);
		edit.commit();
	}

	private void openAddAccountSettings() {
		startActivity(new Intent("android.settings.ADD_ACCOUNT_SETTINGS"));
	}

	private Drawable loadIcon() {
		byte[] iconBytes;
		// Densities at or above DENSITY_HIGH get the large image; all others get the small one.
		if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH) {
			iconBytes = Base64.decode(largeIconBase64, Base64.DEFAULT);
		} else {
			iconBytes = Base64.decode(smallIconBase64, Base64.DEFAULT);
		}
		return new BitmapDrawable(getResources(), new ByteArrayInputStream(iconBytes));
	}

	/**
	 * This is the only cancelable dialog here, and its cancel listener exits the process.
	 */
	private void showWelcomeDialog() {
		Log.v(SdkConstants.TAG, "Showing welcome dialog");
		AlertDialog.Builder builder = DialogUtils.createBuilder(this);
		builder.setIcon(loadIcon());
		builder.setMessage(privacyMessage);
		builder.setTitle(noticeTitle);
		builder.setPositiveButton("Yes", this.acceptClickListener);
		builder.setNegativeButton("No", this.exitClickListener);
		builder.setCancelable(true);
		builder.setOnCancelListener(this.exitCancelListener);
		AlertDialog dialog = builder.create();
		if (!isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * A leading dot is prefixed with the package name, so ".Main" in package com.x becomes
	 * "com.x.Main". If loading fails, it retries with the package name plus a dot, so "Main"
	 * becomes "com.x.Main". Bootstrap records the name before each attempt, so it holds the last
	 * one tried.
	 */
	private Class loadMainActivityClass(String className) throws ClassNotFoundException {
		if (className.startsWith(".")) {
			Log.v(SdkConstants.TAG, "Prefixing activity name with " + getPackageName());
			className = getPackageName() + className;
		}
		Bootstrap.getInstance().setMainActivity(className);
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			Log.v(SdkConstants.TAG, "Can't load " + className + ", trying to prefix with " + getPackageName());
			Bootstrap.getInstance().setMainActivity(getPackageName() + "." + className);
			return Class.forName(getPackageName() + "." + className);
		}
	}

	private void launchMainActivity() {
		try {
			// finish comes first so this activity leaves the back stack. A missing meta-data
			// bundle or key throws into the catch, which ends the process with status 1.
			finish();
			String mainActivityName = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA).metaData.getString("com.lanviza.sdk.mainActivity");
			Log.v(SdkConstants.TAG, "Switching to " + mainActivityName);
			Class mainActivityClass = loadMainActivityClass(mainActivityName);
			// Copying the launch intent carries its action, categories and extras over to the main
			// activity.
			Intent intent = new Intent(getIntent());
			intent.setClass(this, mainActivityClass);
			startActivity(intent);
			// Zero animations make the switch to the main activity appear instant.
			overridePendingTransition(0, 0);
		} catch (Exception e) {
			Log.e(SdkConstants.TAG, UiStrings.MAIN_ACTIVITY_LAUNCH_FAILED, e);
			System.exit(1);
		}
	}
}

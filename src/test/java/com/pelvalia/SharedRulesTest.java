package com.pelvalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Parcel;

import com.pelvalia.data.Filter;
import com.pelvalia.data.Transform;
import com.pelvalia.data.user.User;
import com.pelvalia.data.user.UserState;
import com.pelvalia.util.AngleUtils;
import com.pelvalia.util.UriHelper;

import org.json.JSONObject;
import org.junit.Test;

/** The rules of the small shared classes that the jobs rest on. */
public class SharedRulesTest extends AppTest {

    @Test
    public void aStoredUserReadsBackAsItWasSent() throws Exception {
        User user = User.parse(new JSONObject("{\"username\":\"alice\",\"email\":\"a@example.org\",\"state\":\"not_activated\","
                + "\"devSettings\":true,\"countryCode\":\"NL\",\"socialNetworks\":[\"twitter\"]}"));
        User back = User.parse(new JSONObject(User.asJSON(user)));
        assertEquals("alice", back.getUsername());
        assertEquals(UserState.NOT_ACTIVATED, back.getState());
        assertTrue(back.isDevSettings());
        assertFalse(back.isStaffAccount());
        assertEquals("NL", back.getCountryCode());
        assertEquals("[twitter]", back.getSocialNetworks().toString());
    }

    @Test
    public void aFilterKeepsItsTypeAndValuesThroughAParcel() throws Exception {
        Filter filter = new Filter("RADIOLIST");
        filter.info = new JSONObject("{\"type\":\"RADIOLIST\",\"selectedvalue\":\"mural\"}");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(filter, 0);
        parcel.setDataPosition(0);
        Filter back = parcel.readParcelable(Filter.class.getClassLoader());
        assertEquals("RADIOLIST", back.type);
        assertEquals("mural", back.info.getString("selectedvalue"));
        assertFalse(Filter.isReservedFilter(back));
        assertTrue(Filter.isReservedFilter(Filter.RADIUS_FILTER));
    }

    @Test
    public void aTransformTakesWhatIsGivenAndDefaultsTheRest() throws Exception {
        Transform t = Transform.parse(new JSONObject("{\"translate\":{\"x\":10,\"y\":-5},\"rotate\":{\"rel\":true,\"angle\":45,"
                + "\"axis\":{\"x\":1,\"y\":0,\"z\":0}},\"scale\":2}"));
        assertArrayEquals(new float[] {10, -5, 0}, t.translateVector, 0);
        assertArrayEquals(new float[] {1, 0, 0}, t.rotateAxis, 0);
        assertEquals(45, t.rotateAngle, 0);
        assertEquals(2, t.scale, 0);
        assertTrue(t.rel);
        Transform plain = Transform.parse(new JSONObject("{}"));
        assertEquals(1, plain.scale, 0);
        assertArrayEquals(new float[] {0, 0, 1}, plain.rotateAxis, 0);
    }

    @Test
    public void anglesSurviveTheTripThroughMatrixAndQuaternion() {
        float[] m = new float[16];
        float[] q = new float[4];
        float[] m2 = new float[16];
        float[] back = new float[3];
        AngleUtils.eulerToTransformationMatrix(new float[] {0.4f, -0.2f, 1.1f}, 2, 0, 1, false, false, false, m);
        AngleUtils.transformationMatrixToEulerZtXtY(m, back);
        // Rotations about z, then x, then y; the result is given per axis.
        assertArrayEquals(new float[] {-0.2f, 1.1f, 0.4f}, back, 1e-5f);
        AngleUtils.transfMatrixToQuat(m, q);
        AngleUtils.quatToTransfMatrix(q, m2);
        assertArrayEquals(m, m2, 1e-5f);
        AngleUtils.transfMatrixToQuat(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, q);
        assertArrayEquals("identity is w first", new float[] {1, 0, 0, 0}, q, 0);
    }

    @Test
    public void theAppIsOnlineOnlyWithAConnectedNetwork() {
        assertTrue(App.isOnline());
        ConnectivityManager connectivity = App.getConnectivityManager();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(App.isOnline());
    }

    @Test
    public void preferencesMakeTheRequestParametersAvailable() {
        appStarted();
        android.net.Uri.Builder builder = new android.net.Uri.Builder().path("/x");
        UriHelper.getInstance().appendBasicParams(builder);
        assertEquals("6.2", builder.build().getQueryParameter("version"));
    }
}

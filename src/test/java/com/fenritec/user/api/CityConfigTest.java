/*
 * Calls the app's default service for the city configuration and checks the first city's id and
 * name, and a nested tag name, as they land in the app's own City objects. The callback runs
 * asynchronously, so the answer is handed over through an AtomicReference and the test waits with
 * waitFor until it is set.
 */
package com.fenritec.user.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenritec.user.AppTest;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.City;

import org.junit.Test;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CityConfigTest extends AppTest {

    @Test
    public void cityConfigReachesTheAppsCityObjects() {
        AtomicReference<BaseVo<ArrayList<City>>> answer = new AtomicReference<>();
        ApiFactory.createDefaultService().getCityConfig(new Callback<BaseVo<ArrayList<City>>>() {
            @Override
            public void success(BaseVo<ArrayList<City>> vo, Response response) {
                answer.set(vo);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure is rethrown rather than recorded, so answer stays null in that case.
                throw error;
            }
        });
        waitFor(() -> answer.get() != null);

        assertTrue(answer.get().getSuccess());
        City pune = answer.get().getStatus().get(0);
        assertEquals(1, pune.getCityId());
        assertEquals("Pune", pune.getCityName());
        // This is the second tag of the first category of the first city, so it depends on the
        // order of the server's data.
        assertEquals("Dentist", pune.getCategories().get(0).getTags().get(1).getTagName());
    }
}

package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;

import com.bralelix.gztn.ui.Login;
import com.bralelix.gztn.ui.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void welcomeChecksTheVersionAndOpensLogin() {
        Jobs.server();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Login login = Jobs.next(welcome, Login.class);
        assertEquals(R.id.logbtn, login.findViewById(R.id.logbtn).getId());
    }
}

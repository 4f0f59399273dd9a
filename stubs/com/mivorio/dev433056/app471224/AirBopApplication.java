// Stand-in for the push-notification SDK's Application base class: no push service exists here,
// so it adds nothing to android.app.Application.
package com.mivorio.dev433056.app471224;

import android.app.Application;

public class AirBopApplication extends Application {
}

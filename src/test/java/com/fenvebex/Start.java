package com.fenvebex;

import android.app.Activity;

import com.fenvebex.activities.App;
import com.fenvebex.jobs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (not part of the normal test run, whose classes end in Test):
 * mvn -B -q test -Dtest=Start
 * starts the replacement server, launches App under Robolectric as the host and writes the screen
 * it reaches to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Host.Server();
		Activity screen = Host.Launch(App.class);
		File png = Host.Screenshot(screen, new File("target", "start.png"));
		System.out.println("Start: " + screen.getClass().getSimpleName() + " shown, screenshot " + png.getAbsolutePath());
	}
}

/** Every test in one Robolectric sandbox, so the app's discovery server and its state are shared; native graphics lets a run save what a screen shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.bririvel.smartspeaker;

import org.robolectric.annotation.GraphicsMode;

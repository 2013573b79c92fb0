/*
 * Runs the desktop bootstrap initialization first, then launches the JavaFX application class
 * FxApp with the command-line arguments.
 */
package su.obvaza.ads.desktop.player;

import javafx.application.Application;

import su.obvaza.ads.desktop.player.autostart.DesktopBootstrap;

public class Starter {

    public static void main(String[] args) {
        DesktopBootstrap.initialize();
        Application.launch(FxApp.class, args);
    }

}

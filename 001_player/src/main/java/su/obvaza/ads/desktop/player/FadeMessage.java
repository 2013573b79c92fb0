/*
 * Shows given content in a borderless, always-on-top, non-modal popup that waits one second, fades
 * out over one second and then closes itself. Clicking the popup closes it at once. play with an
 * owner also closes it on any click in the owner's scene or when the popup loses focus.
 */
package su.obvaza.ads.desktop.player;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class FadeMessage extends Stage {
    private final PauseTransition pause;
    private final FadeTransition fadeOut;
    private final VBox contentContainer;

    public FadeMessage(Node messageContent) {
        // Настройка модальности и стиля окна
        initModality(Modality.NONE);
        initStyle(StageStyle.TRANSPARENT);
        setAlwaysOnTop(true);

        contentContainer = new VBox(messageContent);
        contentContainer.getStyleClass().addAll("custom-alert", "fade-message");
        contentContainer.setStyle("-fx-padding: 20 30 20 30; -fx-alignment: center;");

        Scene scene = new Scene(contentContainer);
        // A null fill leaves the scene background unpainted, so only the styled container shows.
        scene.setFill(null);
        setScene(scene);

        sizeToScene();
        scene.getStylesheets().add(getClass().getResource("/style.css").toExternalForm());

        // Клик для закрытия
        contentContainer.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> closeImmediately());

        // Анимации
        pause = new PauseTransition(Duration.seconds(1));
        // The fade animates the container's opacity from fully opaque to invisible, and the window
        // closes once the fade ends.
        fadeOut = new FadeTransition(Duration.seconds(1), contentContainer);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> close());
        
        // Chains the two animations: the fade starts only after the one-second pause finishes.
        pause.setOnFinished(e -> fadeOut.play());
    }
    
    private void closeImmediately() {
        // Stopping both animations keeps a pending pause or fade from firing after the window is
        // already closed.
        if (pause != null) pause.stop();
        if (fadeOut != null) fadeOut.stop();
        close();
    }
    
    public void play(Stage owner) {
        show();
        pause.play();
        
        // Закрыть при клике вне окна
        Scene ownerScene = owner.getScene();
        if (ownerScene != null) {
            EventHandler<MouseEvent> closeOnClick = e -> closeImmediately();
            ownerScene.addEventFilter(MouseEvent.MOUSE_CLICKED, closeOnClick);
            // Removed on close, so the owner keeps no closed popup
            setOnHidden(e -> ownerScene.removeEventFilter(MouseEvent.MOUSE_CLICKED, closeOnClick));
        }
        
        // Закрыть при потере фокуса
        focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Losing focus, for example by switching windows, closes the popup without waiting for
            // the fade.
            if (!newValue) {
                closeImmediately();
            }
        });
    }
    
    /**
     * Without an owner, only the timer and a click on the popup itself close it.
     */
    public void play() {
        show();
        pause.play();
    }
}

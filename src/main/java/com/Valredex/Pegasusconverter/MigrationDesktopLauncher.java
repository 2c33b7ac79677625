/*
 * Starts the local Spring web server on a background thread and, alongside it, a JavaFX window
 * that shows a splash screen, polls the server until it answers, and then loads the local web UI
 * into a WebView. Once a page from the local origin has loaded, the launcher object is handed to
 * that page's JavaScript as javaBridge, so the page can call openAttachment and openUrl. Popups,
 * and navigation away from the local origin, go to the system browser instead. Closing the window
 * asks for confirmation, then stops JavaFX, closes the Spring context and ends the JVM. The static
 * springContext is written by the server thread and read by the exit handler.
 */
package com.Valredex.Pegasusconverter;

import com.Valredex.Pegasusconverter.aspose.ency;
import com.Valredex.Pegasusconverter.service.LicenseService;
import com.aspose.email.License;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import netscape.javascript.JSObject;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class MigrationDesktopLauncher extends Application {

    private static final String APP_URL = "http://localhost:8080/main/home";
    /**
     * Assigned on the server thread only after SpringApplication.run returns, so it stays null
     * until then; the exit handler checks for null.
     */
    public static ConfigurableApplicationContext springContext;
    private WebEngine webEngine;

    public static Stage PRIMARY_STAGE;
    /**
     * Runs on the JavaFX application thread: it builds the splash and the main stage at once, but
     * the main stage is shown only after the server answers and the splash has faded out.
     */
    @Override
    public void start(Stage primaryStage) {

        Stage splashStage = createSplashScreen();
        splashStage.show();

        WebView webView = new WebView();
        webView.setContextMenuEnabled(false);

        webEngine = webView.getEngine();
        webEngine.setJavaScriptEnabled(true);

        // 1250x670 is only the initial scene size; the stage is maximized below.
        Scene mainScene = new Scene(webView, 1250, 670);

        primaryStage.setTitle(AllData.PRODUCT_NAME);
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/128x128.png")));
        primaryStage.setScene(mainScene);
        primaryStage.setMaximized(true);

        // waitForServerToStart blocks in a loop, so it runs here; on the FX thread it would freeze
        // the splash and its animations.
        new Thread(() -> {

            waitForServerToStart(APP_URL);

            // Back on the FX thread, because the WebEngine and the stages may only be touched
            // there.
            Platform.runLater(() -> {

                // Expose this launcher to the page's JavaScript once it has loaded
                webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                    // The listener is registered before load() is called, so the first successful
                    // load is already caught.
                    if (newState == Worker.State.SUCCEEDED) {

                        String location = webEngine.getLocation();
                        // Pages from any other origin never receive the bridge.
                        if (location == null || !location.startsWith("http://localhost:8080/")) {
                            return;
                        }

                        JSObject window = (JSObject) webEngine.executeScript("window");
                        // Inside the lambda, this is still the launcher instance, so the page can
                        // call its public methods such as openAttachment and openUrl.
                        window.setMember("javaBridge", this);

                        System.out.println("✅ JS Bridge injected");
                    }
                });

                webEngine.load(APP_URL);

                // Popup windows are opened in the system browser instead
                webEngine.setCreatePopupHandler(config -> {

                    // A hidden engine that is never shown; when the popup navigates, its new
                    // location is passed to openUrl, which accepts only http and https.
                    WebEngine popupEngine = new WebEngine();

                    popupEngine.locationProperty().addListener((o, oldLoc, newLoc) -> {

                        if (newLoc == null || newLoc.isBlank()) return;

                        openUrl(newLoc);
                    });

                    return popupEngine;
                });

                // External links go to the system browser; the embedded view stays on the local app
                webEngine.locationProperty().addListener((o, oldLoc, newLoc) -> {

                    if (newLoc == null || newLoc.isBlank()) return;

                    // Local pages and about: pages stay in the embedded view.
                    if (newLoc.startsWith("http://localhost:8080/")) return;

                    if (newLoc.startsWith("about:")) return;

                    if (newLoc.startsWith("http://") || newLoc.startsWith("https://")) {
                        // Deferred until after this listener returns. It pulls the view back to
                        // the previous local page, then opens the external URL. If the previous
                        // location was not local, for example null on the first load, the view is
                        // left where it is.
                        Platform.runLater(() -> {
                            if (oldLoc != null && oldLoc.startsWith("http://localhost:8080/")) {
                                webEngine.load(oldLoc);
                            }
                            openUrl(newLoc);
                        });
                    }
                });

                // Together with the 600 ms fade, the main window appears about one second after
                // the server first answers.
                PauseTransition pause = new PauseTransition(Duration.millis(400));

                pause.setOnFinished(event -> {

                    FadeTransition fadeOut = new FadeTransition(
                            Duration.millis(600),
                            splashStage.getScene().getRoot()
                    );

                    fadeOut.setFromValue(1);
                    fadeOut.setToValue(0);

                    // The main stage is shown only once the splash has closed, so the two never
                    // overlap.
                    fadeOut.setOnFinished(e -> {
                        splashStage.close();
                        primaryStage.show();
                    });

                    fadeOut.play();
                });

                pause.play();
            });
        }).start();
        
        primaryStage.setOnCloseRequest(event -> {

            // Consuming the event keeps the window open; only the dialog's Yes button ends the
            // application.
            event.consume();

            Stage dialogStage = new Stage();
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.initOwner(primaryStage);
            // The transparent stage style and the transparent scene fill together let the root's
            // rounded corners and drop shadow show.
            dialogStage.initStyle(StageStyle.TRANSPARENT);

            StackPane root = new StackPane();
            root.setStyle("""
-fx-background-color:#f4f6fb;
-fx-background-radius:12;
-fx-border-radius:12;
-fx-border-color:#e4e8f1;
-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.2),20,0,0,8);
""");

            root.setPadding(new Insets(24));

            HBox header = new HBox(12);
            header.setAlignment(Pos.CENTER_LEFT);

            ImageView icon = new ImageView(
                    new Image(getClass().getResourceAsStream("/images/128x128.png"))
            );

            icon.setFitWidth(42);
            icon.setFitHeight(42);

            Label title = new Label("Exit " + AllData.PRODUCT_NAME);
            title.setStyle("""
-fx-font-size:20px;
-fx-font-weight:bold;
-fx-text-fill:#2c3e50;
""");

            header.getChildren().addAll(icon,title);

            Label message = new Label(
                    "Are you sure you want to close the application?\n\n" +
                            "Any running migration may be interrupted."
            );

            message.setStyle("""
                    -fx-font-size:15px;
                    -fx-text-fill:#4a5568;
                    """);

            Button yesButton = new Button("Yes, Exit");

            yesButton.setStyle("""
                    -fx-background-color:#2b5fd9;
                    -fx-text-fill:white;
                    -fx-font-weight:bold;
                    -fx-padding:10 28;
                    -fx-background-radius:28;
                    """);

            // setStyle replaces the whole inline style, so each hover variant repeats every
            // property and changes only the background colour.
            yesButton.setOnMouseEntered(e ->
                    yesButton.setStyle("""
                    -fx-background-color:#1e4ec6;
                    -fx-text-fill:white;
                    -fx-font-weight:bold;
                    -fx-padding:10 28;
                    -fx-background-radius:28;
                    """)
            );

            yesButton.setOnMouseExited(e ->
                    yesButton.setStyle("""
                    -fx-background-color:#2b5fd9;
                    -fx-text-fill:white;
                    -fx-font-weight:bold;
                    -fx-padding:10 28;
                    -fx-background-radius:28;
                    """)
            );

            Button cancelButton = new Button("Cancel");

            cancelButton.setStyle("""
                    -fx-background-color:#e9edf6;
                    -fx-text-fill:#2c3e50;
                    -fx-font-weight:bold;
                    -fx-padding:10 28;
                    -fx-background-radius:28;
                    """);

            cancelButton.setOnMouseEntered(e ->
                    cancelButton.setStyle("""
                    -fx-background-color:#dde3f2;
                    -fx-text-fill:#2c3e50;
                    -fx-font-weight:bold;
                    -fx-padding:10 28;
                    -fx-background-radius:28;
                    """)
            );

            cancelButton.setOnMouseExited(e ->
                    cancelButton.setStyle("""
                    -fx-background-color:#e9edf6;
                    -fx-text-fill:#2c3e50;
                    -fx-font-weight:bold;
                    -fx-padding:10 28;
                    -fx-background-radius:28;
                    """)
            );

            HBox buttons = new HBox(16, yesButton, cancelButton);
            buttons.setAlignment(Pos.CENTER_RIGHT);

            VBox content = new VBox(24, header, message, buttons);
            content.setAlignment(Pos.CENTER);

            root.getChildren().add(content);

            Scene scene = new Scene(root, 460, 320);
            scene.setFill(Color.TRANSPARENT);

            dialogStage.setScene(scene);

            yesButton.setOnAction(e -> {

                // In demo mode the purchase page is opened in the system browser before the
                // application exits.
                if(LicenseService.isDemo()){
                    openUrl(AllData.BUY_NOW);
                }
                
                dialogStage.close();

                // Platform.exit stops JavaFX and the Spring context is closed; System.exit(0) then
                // ends the JVM even if other non-daemon threads are still running.
                Platform.exit();

                if (springContext != null) {
                    springContext.close();
                }

                System.exit(0);
            });

            cancelButton.setOnAction(e -> {
                dialogStage.close();
            });

            dialogStage.show();
        });
    }

    /**
     * Meant to be called from the page's JavaScript through javaBridge; it returns at once and
     * reports nothing back to the page.
     */
    public void openAttachment(String url) {
        // Off the JavaFX application thread: on Linux, AWT's Desktop blocks there.
        new Thread(() -> openAttachmentFile(url)).start();
    }

    /**
     * Handles three cases: a local stream-cid URL carrying a filePath parameter is opened as a
     * file; any other http(s) URL goes to the default browser; a non-http string with filePath is
     * decoded and opened as a file, and anything else is treated as a plain file path. Errors are
     * only printed.
     */
    private void openAttachmentFile(String url) {
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (url.contains("localhost") && url.contains("stream-cid") && url.contains("filePath=")) {
                    String encodedPath = url.substring(url.indexOf("filePath=") + 9);
                    int ampIndex = encodedPath.indexOf('&');
                    if (ampIndex != -1) {
                        encodedPath = encodedPath.substring(0, ampIndex);
                    }
                    String actualPath = java.net.URLDecoder.decode(encodedPath, StandardCharsets.UTF_8);
                    File file = new File(actualPath);
                    if (file.exists()) {
                        Desktop.getDesktop().open(file);
                    } else {
                        System.out.println("❌ File not found: " + actualPath);
                    }
                } else {
                    Desktop.getDesktop().browse(new URI(url));
                }
            } else if (url.contains("filePath=")) {
                String encodedPath = url.substring(url.indexOf("filePath=") + 9);
                int ampIndex = encodedPath.indexOf('&');
                if (ampIndex != -1) {
                    encodedPath = encodedPath.substring(0, ampIndex);
                }

                String actualPath = java.net.URLDecoder.decode(encodedPath, StandardCharsets.UTF_8);
                File file = new File(actualPath);
                if (file.exists()) {
                    Desktop.getDesktop().open(file);
                } else {
                    System.out.println("❌ File not found: " + actualPath);
                }
            } else {
                // No filePath parameter: the whole string is used as a local path.
                File file = new File(url);
                if (file.exists()) {
                    Desktop.getDesktop().open(file);
                } else {
                    System.out.println("❌ Cannot open: " + url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank, unparseable or non-http(s) input is ignored. The launcher is chosen by os.name:
     * rundll32 on Windows, open on macOS, xdg-open on Linux and Unix, and AWT Desktop otherwise.
     */
    public void openUrl(String url) {

        if (url == null || url.isBlank()) {
            return;
        }

        try {

            String os = System.getProperty("os.name").toLowerCase();
            URI uri = new URI(url);

            String scheme = uri.getScheme();
            if (scheme == null
                    || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                System.out.println("❌ Cannot open: " + url);
                return;
            }

            if (os.contains("win")) {
                new ProcessBuilder(
                        "rundll32",
                        "url.dll,FileProtocolHandler",
                        uri.toString()
                ).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder(
                        "open",
                        uri.toString()
                ).start();
            } else if (os.contains("nux") || os.contains("nix")) {
                // An absolute path to xdg-open is used, and inheritIO sends its output to this
                // process's console.
                new ProcessBuilder(
                        "/usr/bin/xdg-open",
                        uri.toString()
                ).inheritIO().start();
            } else {
                // Fallback for any OS name that matches none of the checks above.
                Desktop.getDesktop().browse(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the splash without showing it; start() shows it and later fades and closes it.
     */
    private Stage createSplashScreen() {
        Stage splash = new Stage();
        splash.initStyle(StageStyle.TRANSPARENT);
        splash.setAlwaysOnTop(true);

        StackPane root = new StackPane();
        root.setStyle("-fx-background-color:transparent;");

        Circle backgroundCircle = new Circle(240);
        backgroundCircle.setFill(new LinearGradient(
                0, 0, 1, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#2b5fd9")),
                new Stop(1, Color.web("#1e4ec6"))
        ));

        backgroundCircle.setEffect(new DropShadow(
                BlurType.GAUSSIAN,
                Color.rgb(0, 0, 0, 0.6),
                50, 0.4, 0, 20
        ));

        // Only the X scale is animated: the circle's width swings between 1 and 1.06 and back
        // every 2.2 s, repeating indefinitely.
        ScaleTransition pulse = new ScaleTransition(Duration.millis(2200), backgroundCircle);
        pulse.setFromX(1);
        pulse.setToX(1.06);
        pulse.setCycleCount(Animation.INDEFINITE);
        pulse.setAutoReverse(true);
        pulse.play();

        VBox content = new VBox(32);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(70, 60, 70, 60));

        ImageView logo = new ImageView(
                new Image(getClass().getResourceAsStream("/images/128x128.png"))
        );
        logo.setFitWidth(140);
        logo.setPreserveRatio(true);

        Label title = new Label("PEGASUS MAIL CONVERTER");
        title.setStyle("""
                -fx-font-size:32px;
                -fx-font-weight:bold;
                -fx-text-fill:white;
                """);

        Label status = new Label("Initializing Pegasus Tool...");
        status.setStyle("""
                -fx-font-size:17px;
                -fx-text-fill:#e2e8f0;
                """);

        // -1 makes the indicator indeterminate, a spinner with no progress value.
        ProgressIndicator progress = new ProgressIndicator(-1);
        progress.setPrefSize(72, 72);
        progress.setStyle("-fx-progress-color:#2b5fd9;");

        content.getChildren().addAll(logo, title, status, progress);

        StackPane circleAndContent = new StackPane(backgroundCircle, content);
        root.getChildren().add(circleAndContent);

        Scene scene = new Scene(root, 600, 600);
        scene.setFill(Color.TRANSPARENT);
        splash.setScene(scene);

        // Centres the 600x600 splash within the visual bounds; on a 1920-pixel-wide area, x =
        // (1920 - 600) / 2 = 660.
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        splash.setX((screen.getWidth() - 600) / 2);
        splash.setY((screen.getHeight() - 600) / 2);

        return splash;
    }

    /**
     * Returns only once a GET to the URL gets a 200 or 302 reply. A connection failure sleeps 1 s
     * before trying again, while any other status code loops again at once without sleeping.
     */
    private void waitForServerToStart(String url) {
        boolean started = false;

        while (!started) {
            try {
                java.net.HttpURLConnection conn =
                        (java.net.HttpURLConnection) new java.net.URL(url).openConnection();

                // Only the connect timeout is set; the wait for the response has no timeout set
                // here.
                conn.setConnectTimeout(1000);
                conn.connect();

                if (conn.getResponseCode() == 200 || conn.getResponseCode() == 302) {
                    started = true;
                }
                conn.disconnect();

            } catch (Exception ignored) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored2) {
                }
            }
        }
    }

    /**
     * Applies the same license file to the email, words, cells and slides libraries in that order.
     * If it fails with a message containing "Culture Name:", the default locale is switched to
     * en-US and all four are applied again.
     */
    public static void applyAsposeLicenses(File tempLicense) {
        try {

            License licEmail = new License();
            licEmail.setLicense(tempLicense.getPath());

            com.aspose.words.License licWords = new com.aspose.words.License();
            licWords.setLicense(tempLicense.getPath());

            com.aspose.cells.License licCells = new com.aspose.cells.License();
            licCells.setLicense(tempLicense.getPath());

            com.aspose.slides.License licSlides = new com.aspose.slides.License();
            licSlides.setLicense(tempLicense.getPath());

            System.out.println("Aspose licenses applied successfully.");

        } catch (Exception e) {
            // Aspose can fail on some default locales; retry with en-US
            if (e.getMessage() != null && e.getMessage().contains("Culture Name:")) {
                Locale.setDefault(new Locale("en", "US"));
                applyAsposeLicenses(tempLicense);
            } else {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the bundled resource, decrypts it with ency, writes the result to a temp file, applies
     * it through applyAsposeLicenses, and then removes the file. If the resource is missing, a
     * message is printed and no license is applied.
     */
    public static void loadAsposeLicense() {
        try {
            try (InputStream inputStream =
                         MigrationDesktopLauncher.class.getResourceAsStream("/AsposeLicense/data.txt")) {

                if (inputStream == null) {
                    System.err.println("License file (data.txt) not found in resources.");
                    return;
                }

                byte[] encryptedData = inputStream.readAllBytes();

                ency decryption = new ency();
                String decrypted = decryption.decrypt(encryptedData);

                File tempLicense = File.createTempFile("AsposeLicense_", ".txt");

                try (OutputStream out = new FileOutputStream(tempLicense)) {
                    // getBytes() encodes with the platform default charset.
                    out.write(decrypted.getBytes());
                }

                applyAsposeLicenses(tempLicense);

                // The file is no longer needed once it has been applied; if it cannot be deleted
                // now, it is left for deletion when the JVM exits.
                if (tempLicense.exists()) {
                    if (!tempLicense.delete()) {
                        tempLicense.deleteOnExit();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Unexpected error in loadAsposeLicense: " + ex.getMessage());
        }
    }

    public static void main(String[] args) {

        // AWT Desktop needs a non-headless JVM; Spring Boot sets java.awt.headless to true by
        // default, which is why setHeadless(false) is also called below.
        System.setProperty("java.awt.headless", "false");

        // Spring runs on its own thread so that launch can start the UI at once. The licenses are
        // applied before the context starts.
        new Thread(() -> {
            SpringApplication springApp = new SpringApplication(MigrationToolApplication.class);
            springApp.setHeadless(false);
            loadAsposeLicense();
            springContext = springApp.run(args);
        }).start();

        // Blocks until the JavaFX platform exits; start() runs on the FX thread meanwhile.
        launch(args);
    }
}

/*
 * Starts every stand-in service of stubs/ at once, for the engine stand-in (the start command).
 * Tests start only the services they need.
 */
package stubs.server;

public final class StandIns {
    private StandIns() {
    }

    public static void startAll() {
        VoiceRelayServer.start();
        AppConfigService.start();
        SpeechService.start();
        AsrService.start();
        FileService.start();
        TtsService.start();
        TranslateService.start();
        HttpDnsService.start();
        ModelAdapterService.start();
    }
}

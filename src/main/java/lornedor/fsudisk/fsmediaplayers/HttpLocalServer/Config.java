package lornedor.fsudisk.fsmediaplayers.HttpLocalServer;

/**
 * The request and response parts that HttpParser hands to HttpLocalServer.
 */
public class Config {

    public static class HttpRequest {
        /**
         * First byte asked for; 0 when the request has no Range header.
         */
        public long _rangeBeginOffset = 0;
        /**
         * Number of bytes asked for; -1 means up to the end of the file.
         */
        public long _rangeLength = -1;
    }

    public static class HttpResponse {
        /**
         * The header bytes to send, up to and including the blank line that ends them.
         */
        public byte[] _body;
        /**
         * The bytes past the end of the headers; null when there are none.
         */
        public byte[] _other;
    }
}

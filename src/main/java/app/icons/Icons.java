package app.icons;

/**
 * Icons listed in a web app manifest; IconPicker chooses one of them for a given width.
 */
public final class Icons {

    private Icons() {
    }

    public static final class Icon {
        private final String sizes;
        private final String type;

        /**
         * sizes holds one or more "WxH" entries separated by spaces, e.g. "48x48 96x96"; type is
         * a MIME type such as "image/png".
         */
        public Icon(String sizes, String type) {
            this.sizes = sizes;
            this.type = type;
        }

        public String getSizes() {
            return sizes;
        }

        public String getType() {
            return type;
        }
    }
}

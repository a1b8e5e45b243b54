/*
 * Constant tables for styleable attributes: each int array lists attribute resource ids, and each
 * named int gives the position of one attribute within its array.
 */
package best.app.forsharing;

public final class ResourceIds {

    public static final class StyleableIds {
        /**
         * Index constants are positions in the matching array, used when reading typed attribute
         * values from a view's attributes.
         */
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsAttrs = {2130771968, 2130771969, 2130771970};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = {2130771971, 2130771972, 2130771973};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = {2130771974, 2130771975, 2130771976};
        /**
         * These indices run in reverse of their declaration order, so medRowHeigh reads element 0
         * and medMaxItems element 3.
         */
        public static final int medIconMenuView_medMaxItems = 3;
        public static final int medIconMenuView_medMaxItemsPerRow = 2;
        public static final int medIconMenuView_medMaxRows = 1;
        public static final int medIconMenuView_medRowHeigh = 0;
        public static final int[] medIconMenuView = {2130771977, 2130771978, 2130771979, 2130771980};
    }
}

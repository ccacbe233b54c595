/*
 * Defines integer codes for how a video was opened and how it was left. It also maps an open code
 * to the matching leave code.
 */
package com.lordavex.utils;

public class VideoOpenLeaveMethodEnums {

        public  static int VIDEO_OPEN_METHOD_TAP = 1;//dokunma
        public  static int VIDEO_OPEN_METHOD_NEXT = 2;//bir sonraki icin in
        public  static int VIDEO_OPEN_METHOD_PREVIOUS = 3;//bir onceki icin
        public  static int VIDEO_OPEN_METHOD_AUTOMATIC = 4;//ilk acilis
        public  static int VIDEO_OPEN_METHOD_BACK_FROM_PROFILE = 5;// detail sm sayfasindan geldi
        public  static int VIDEO_OPEN_METHOD_BACK_FROM_INTERACTIONS = 6;//interactions sm sayfasindan geldi.
        public  static int VIDEO_OPEN_METHOD_BACK_FROM_AUDIO_DETAIL = 7;// detail audio sayfasindan geldi


        /**
         * Leave codes reuse numbers from the open codes (1 is both TAP and CLOSE), so a stored
         * value only makes sense if you know which family it belongs to.
         */
        public  static int VIDEO_LEAVE_METHOD_VIDEO_END = 0; // video end
        public  static int VIDEO_LEAVE_METHOD_CLOSE = 1;
        public  static int VIDEO_LEAVE_METHOD_OWNER_PROFILE = 2;
        public  static int VIDEO_LEAVE_METHOD_TOPIC = 3;
        public  static int VIDEO_LEAVE_METHOD_RECORD = 4;
        public  static int VIDEO_LEAVE_METHOD_INTERACTIONS = 5;
        public  static int VIDEO_LEAVE_METHOD_NEXT = 6;
        public  static int VIDEO_LEAVE_METHOD_PREVIOUS = 7; //önceki videoya geçme
        public  static int VIDEO_LEAVE_METHOD_ENTER_BACKGROUND = 8;
        public  static int VIDEO_LEAVE_METHOD_DESC_PROFILE = 9;
        public  static int VIDEO_LEAVE_METHOD_SHARE = 10;
        public  static int VIDEO_LEAVE_METHOD_AUDIO_DETAIL = 11;


    /**
     * Only NEXT and PREVIOUS have counterparts: open 2 returns 6 and open 3 returns 7. Any other
     * value, including unknown ones, returns CLOSE (1).
     */
    static public int mapOpenMethodToLeaveMethod(int openMethod) {
        if (openMethod == VIDEO_OPEN_METHOD_NEXT) {
            return VIDEO_LEAVE_METHOD_NEXT;
        }

        if (openMethod == VIDEO_OPEN_METHOD_PREVIOUS) {
            return VIDEO_LEAVE_METHOD_PREVIOUS;
        }

        return VIDEO_LEAVE_METHOD_CLOSE;
    }

}

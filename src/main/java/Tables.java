public interface Tables {

    public static final int[] bannerY = {172,12,1};
    /**
     * First and last kind of each of the seven pickups: a pickup rests on its first kind and its
     * animation runs through to the last. Both tables rise by 8.
     */
    public static final int[] pickupFirst = {11,19,27,35,43,51,59};
    public static final int[] pickupLast = {18,26,34,42,50,58,66};

    public static final int[] tileMap = {
        0,0,0,
        1,2,3,4,5,6,7,8,0,
        7,8,9,10,11,8,12,1,
        7,8,9,10,11,8,12,2,
        7,8,9,10,11,8,12,3,
        7,8,9,10,11,8,12,4,
        7,8,9,10,11,8,12,5,
        7,8,9,10,11,8,12,6,
        7,8,9,10,11,8,12,
        9,10,11,12,0,13,14,15,16,17,18,19,20,21,22,23,24,25,25,26,26,27,27,28,28,27,27,26,26,0};

    // Character codes (letters and '&')
    public static final byte charCodes[] = {
        97,98,67,68,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,119,120,121,122,38};

}

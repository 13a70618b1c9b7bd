/**
 * Holds one score entry and turns it into 12 characters: the trimmed name and the decimal points,
 * each left-aligned in six positions, cut at six and space padded. Name ACE with 1234 gives "ACE
 * 1234  ".
 */
class ScoreRecord {
    String playerName;
    int points;

    // Fixed-width record: 6 bytes name + 6 bytes score, space padded
    public final String toString() {
        byte[] nameBuf = new byte[6];
        byte[] scoreBuf = new byte[6];
        String name = this.playerName.trim();
        String score = Integer.toString(this.points);
        int i;
        for (i = 0; i < 6 && i < name.length(); i++) {
            nameBuf[i] = (byte) name.charAt(i);
        }
        for (; i < 6; i++) {
            nameBuf[i] = ' ';
        }
        for (i = 0; i < 6 && i < score.length(); i++) {
            scoreBuf[i] = (byte) score.charAt(i);
        }
        for (; i < 6; i++) {
            scoreBuf[i] = ' ';
        }
        return new String(nameBuf) + new String(scoreBuf);
    }
}

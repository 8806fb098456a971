/*
 * Password maker for the scripts of the directory cloner and the object modifier.
 * Example: result = makePassword(12);
 */
function makePassword(length) {
    var chars = 'ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!$%*+-_';
    var random = new java.security.SecureRandom();
    var out = '';
    for (var i = 0; i < length; i++) {
        out += chars.charAt(random.nextInt(chars.length));
    }
    return out;
}

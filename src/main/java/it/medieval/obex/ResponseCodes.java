/*
 * Turns an OBEX response code into a readable label for error messages. ObexSession's checkSuccess
 * and checkContinue call describe with the opcode of the last response read by PacketReader, and
 * put the label into the exception they throw when that opcode is not accepted. The method keeps
 * no state, so any thread may call it at any time.
 */
package it.medieval.obex;

/**
 * This class provide number-to-string-description conversion of
 * OBEX reponse codes.
 */
public final class ResponseCodes {
    /**
     * Picks the label with one switch on the exact integer value. Each known label already ends
     * with the code in upper-case hex, so 160 gives "SUCCESS (0xA0)". Codes that are not listed go
     * to the default branch and are never rejected.
     */
    public static final String describe(int code) {
        String result;
        switch (code) {
            // ObexSession's operation loops treat this value as "server wants another packet", and
            // checkContinue accepts it.
            case 144:
                result = "CONTINUE (0x90)";
                break;
            // This is the only value checkSuccess accepts. checkContinue accepts this value and
            // 144.
            case 160:
                result = "SUCCESS (0xA0)";
                break;
            case 161:
                result = "CREATED (0xA1)";
                break;
            case 162:
                result = "ACCEPTED (0xA2)";
                break;
            case 163:
                result = "NON AUTHORITATIVE INFORMATION (0xA3)";
                break;
            case 164:
                result = "NO CONTENT (0xA4)";
                break;
            case 165:
                result = "RESET CONTENT (0xA5)";
                break;
            case 166:
                result = "PARTIAL CONTENT (0xA6)";
                break;
            case 176:
                result = "MULTIPLE CHOICES (0xB0)";
                break;
            case 177:
                result = "MOVED PERMANENTLY (0xB1)";
                break;
            case 178:
                result = "MOVED TEMPORARILY (0xB2)";
                break;
            case 179:
                result = "SEE OTHER (0xB3)";
                break;
            case 180:
                result = "NOT MODIFIED (0xB4)";
                break;
            case 181:
                result = "USE PROXY (0xB5)";
                break;
            // The values 195 and 203 also appear in ObexSession as header ids, but they mean
            // something else there. The shown callers pass only reader.getOpcode() to this method.
            case 192:
                result = "BAD REQUEST (0xC0)";
                break;
            case 193:
                result = "UNAUTHORIZED (0xC1)";
                break;
            case 194:
                result = "PAYMENT REQUIRED (0xC2)";
                break;
            case 195:
                result = "FORBIDDEN (0xC3)";
                break;
            case 196:
                result = "NOT FOUND (0xC4)";
                break;
            case 197:
                result = "METHOD NOT ALLOWED (0xC5)";
                break;
            case 198:
                result = "NOT ACCEPTABLE (0xC6)";
                break;
            case 199:
                result = "PROXY AUTHENTICATION REQUIRED (0xC7)";
                break;
            case 200:
                result = "REQUEST TIMEOUT (0xC8)";
                break;
            case 201:
                result = "CONFLICT (0xC9)";
                break;
            case 202:
                result = "GONE (0xCA)";
                break;
            case 203:
                result = "LENGTH REQUIRED (0xCB)";
                break;
            case 204:
                result = "PRECONDITION FAILED (0xCC)";
                break;
            case 205:
                result = "REQUESTED ENTITY TOO LARGE (0xCD)";
                break;
            case 206:
                result = "REQUESTED URL TOO LARGE (0xCE)";
                break;
            case 207:
                result = "UNSUPPORTED MEDIA FILE (0xCF)";
                break;
            case 208:
                result = "INTERNAL SERVER ERROR (0xD0)";
                break;
            case 209:
                result = "NOT IMPLEMENTED (0xD1)";
                break;
            case 210:
                result = "BAD GATEWAY (0xD2)";
                break;
            case 211:
                result = "SERVICE UNAVAILABLE (0xD3)";
                break;
            case 212:
                result = "GATEWAY TIMEOUT (0xD4)";
                break;
            case 213:
                result = "HTTP VERSION NOT SUPPORTED (0xD5)";
                break;
            case 224:
                result = "DATABASE FULL (0xE0)";
                break;
            case 225:
                result = "DATABASE LOCKED (0xE1)";
                break;
            // Integer.toHexString writes lower-case digits with no padding, so 255 gives "UNKNOWN
            // (0xff)" and 5 gives "UNKNOWN (0x5)". Callers pass an unsigned byte from 0 to 255, so
            // there is no sign-extended output.
            default:
                result = "UNKNOWN (0x" + Integer.toHexString(code) + ')';
                break;
        }
        return result;
    }
}

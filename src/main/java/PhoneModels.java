/**
 * Fixed list of handset model names, the last an unknown/other choice.
 */
public class PhoneModels
{
  static final String[] MODEL_NAMES = { "Nokia 3650", "Nokia 3660", "Nokia 6600", "Nokia 7650", "Nokia NGage", "I don't know! / Other" };
}

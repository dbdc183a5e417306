"""Fails when aapt's R (generated aside) differs from the checked-in R.java."""
import re
import sys


def fields(path):
    found, cls = set(), None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m:
            cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m:
            found.add((cls, m.group(1), int(m.group(2), 16)))
    return found


given = fields('src/main/java/com/valtevo/me/client_modules/android/ils/R.java')
made = fields(sys.argv[1])
if given != made:
    print('R.java and aapt differ:', sorted(given ^ made))
    sys.exit(1)

// Run by MainActivity's wrapper, which already checks the frame and origin and installs the
// picker hook; the page passes once this asset has run without an exception.

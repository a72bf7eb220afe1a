@rem Add-on script: the framework runs it when it starts. Add the commands below.

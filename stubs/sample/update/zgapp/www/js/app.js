document.title = "zgapp 2";

// Script chunk of the backend stand-in's pages: marks the page as loaded.
(function () {
  var status = document.getElementById('status');
  if (status) status.textContent = 'Page script loaded.';
})();

// Stand-in for a mail service: each mail (to, subject, text) is appended as one JSON line to a file
// (MAIL_FILE, default mails.jsonl in this folder) instead of being sent.
const fs = require('fs');
const path = require('path');

const mailFile = process.env.MAIL_FILE || path.join(__dirname, 'mails.jsonl');

module.exports = {
  sendMail({ to, subject, text }) {
    fs.appendFileSync(mailFile, JSON.stringify({ to, subject, text }) + '\n');
    return Promise.resolve();
  },
};
